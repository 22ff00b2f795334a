/*
 * Holds one provisioning response as a Thrift struct: a unique id string, a certificate chain, an
 * optional list of config settings and an int routing id, and moves it to and from a TProtocol. A
 * reference field counts as set when it is non-null. The primitive routingId keeps its set flag in
 * a bit of __isset_bit_vector. read fills fields by wire id, skips ids or types it does not
 * expect, then calls validate. write calls validate first, sends each non-null field, and always
 * sends routingId. The generic get/set/isSet methods take a _Fields constant or a numeric id and
 * dispatch to the typed accessors.
 */
package com.braroria.rpc.entperisemgmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.ListMetaData;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Server Provision Response Config containing cert chain + config parameters
 */
@SuppressWarnings({ "unused", "serial" })
public class ServerProvisionResponseConfig implements TBase<ServerProvisionResponseConfig, ServerProvisionResponseConfig._Fields>, Serializable, Cloneable {

  // Null means unset. write sends it as field 1 only when it is non-null.
  public String uniqueId;

  // The constructor and setCertChain store the caller's list by reference, so later changes the
  // caller makes to that list show up here. Only the copy constructor builds a new list.
  public List<String> certChain;

  // This is the only field marked OPTIONAL in metaDataMap. Null means absent, and both write and
  // toString then leave it out.
  public List<String> configSettings;

  // An int cannot be null, so whether this is set is tracked by bit __ROUTINGID_ISSET_ID. A value
  // of 0 on its own does not mean unset.
  public int routingId;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * These numbers are the wire field ids. findByThriftId, the switch in read and the
     * *_FIELD_DESC constants must all use the same ids.
     */
    UNIQUE_ID((short)1, "uniqueId"),
    CERT_CHAIN((short)2, "certChain"),
    CONFIG_SETTINGS((short)3, "configSettings"),
    ROUTING_ID((short)4, "routingId");

    /**
     * Filled once in the static block below from each constant's field name. findByName returns
     * null for a name that is not here.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Maps a wire id to its constant, so 3 gives CONFIG_SETTINGS and 5 gives null.
      switch(fieldId) {
        case 1: // UNIQUE_ID
          return UNIQUE_ID;
        case 2: // CERT_CHAIN
          return CERT_CHAIN;
        case 3: // CONFIG_SETTINGS
          return CONFIG_SETTINGS;
        case 4: // ROUTING_ID
          return ROUTING_ID;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // The int overloads of setFieldValue, getFieldValue and isSet use this, so an unknown id
      // raises IllegalArgumentException instead of returning null.
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      return byName.get(name);
    }

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    @Override
    public short getThriftFieldId() {
      return _thriftId;
    }

    @Override
    public String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __ROUTINGID_ISSET_ID = 0;
  // Uses a single bit, index 0, for routingId. The reference fields need no bit.
  private BitSet __isset_bit_vector = new BitSet(1);

  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // An EnumMap keyed by _Fields. It is wrapped unmodifiable and registered with FieldMetaData
    // under this class, so per-class metadata lookups can find it.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.UNIQUE_ID, new FieldMetaData("uniqueId", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.CERT_CHAIN, new FieldMetaData("certChain", TFieldRequirementType.DEFAULT, 
        new ListMetaData(TType.LIST, 
            new FieldValueMetaData(TType.STRING))));
    tmpMap.put(_Fields.CONFIG_SETTINGS, new FieldMetaData("configSettings", TFieldRequirementType.OPTIONAL, 
        new ListMetaData(TType.LIST, 
            new FieldValueMetaData(TType.STRING))));
    tmpMap.put(_Fields.ROUTING_ID, new FieldMetaData("routingId", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(ServerProvisionResponseConfig.class, metaDataMap);
  }

  public ServerProvisionResponseConfig() {
  }

  // Leaves configSettings unset and marks routingId as set, even when it is 0. The certChain list
  // is stored as given, not copied.
  public ServerProvisionResponseConfig(
    String uniqueId,
    List<String> certChain,
    int routingId)
  {
    this();
    this.uniqueId = uniqueId;
    this.certChain = certChain;
    this.routingId = routingId;
    setRoutingIdIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public ServerProvisionResponseConfig(ServerProvisionResponseConfig other) {
    // Clearing and then OR-ing copies other's set bits exactly, so routingId's set state matches
    // the source.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    if (other.isSetUniqueId()) {
      // The String is shared, which is enough for an immutable value.
      this.uniqueId = other.uniqueId;
    }
    if (other.isSetCertChain()) {
      // The list is rebuilt element by element, so adding to or removing from the copy's list
      // leaves the original untouched. The elements are the same String objects.
      List<String> __this__certChain = new ArrayList<String>();
      for (String other_element : other.certChain) {
        __this__certChain.add(other_element);
      }
      this.certChain = __this__certChain;
    }
    if (other.isSetConfigSettings()) {
      List<String> __this__configSettings = new ArrayList<String>();
      for (String other_element : other.configSettings) {
        __this__configSettings.add(other_element);
      }
      this.configSettings = __this__configSettings;
    }
    // Copied whatever the set bit says; the bit itself was already copied above.
    this.routingId = other.routingId;
  }

  @Override
  public ServerProvisionResponseConfig deepCopy() {
    return new ServerProvisionResponseConfig(this);
  }

  @Override
  @Deprecated
  public ServerProvisionResponseConfig clone() {
    // Does the same as deepCopy through the copy constructor.
    return new ServerProvisionResponseConfig(this);
  }

  @Override
  public void clear() {
    this.uniqueId = null;
    this.certChain = null;
    this.configSettings = null;
    // Clears the set bit and sets the value back to 0, so the object matches a freshly built one.
    setRoutingIdIsSet(false);
    this.routingId = 0;
  }

  public String getUniqueId() {
    return this.uniqueId;
  }

  public ServerProvisionResponseConfig setUniqueId(String uniqueId) {
    this.uniqueId = uniqueId;
    return this;
  }

  public void unsetUniqueId() {
    this.uniqueId = null;
  }

  /** Returns true if field uniqueId is set (has been assigned a value) and false otherwise */
  public boolean isSetUniqueId() {
    return this.uniqueId != null;
  }

  // Passing true does nothing, because a reference field only becomes set when it is given a
  // value. Passing false nulls it.
  public void setUniqueIdIsSet(boolean value) {
    if (!value) {
      this.uniqueId = null;
    }
  }

  public int getCertChainSize() {
    // Returns 0 both for a null list and for an empty one, so use isSetCertChain to tell unset
    // from empty.
    return (this.certChain == null) ? 0 : this.certChain.size();
  }

  public Iterator<String> getCertChainIterator() {
    // Returns null rather than an empty iterator when the list is unset, so callers must check the
    // result.
    return (this.certChain == null) ? null : this.certChain.iterator();
  }

  // The list is created on first add, so after one call the field counts as set.
  public void addToCertChain(String elem) {
    if (this.certChain == null) {
      this.certChain = new ArrayList<String>();
    }
    this.certChain.add(elem);
  }

  public List<String> getCertChain() {
    return this.certChain;
  }

  public ServerProvisionResponseConfig setCertChain(List<String> certChain) {
    this.certChain = certChain;
    return this;
  }

  public void unsetCertChain() {
    this.certChain = null;
  }

  /** Returns true if field certChain is set (has been assigned a value) and false otherwise */
  public boolean isSetCertChain() {
    return this.certChain != null;
  }

  public void setCertChainIsSet(boolean value) {
    if (!value) {
      this.certChain = null;
    }
  }

  public int getConfigSettingsSize() {
    // Gives 0 for both null and empty, the same as getCertChainSize.
    return (this.configSettings == null) ? 0 : this.configSettings.size();
  }

  public Iterator<String> getConfigSettingsIterator() {
    return (this.configSettings == null) ? null : this.configSettings.iterator();
  }

  // Creating the list lazily here makes configSettings present on the wire from then on.
  public void addToConfigSettings(String elem) {
    if (this.configSettings == null) {
      this.configSettings = new ArrayList<String>();
    }
    this.configSettings.add(elem);
  }

  public List<String> getConfigSettings() {
    return this.configSettings;
  }

  public ServerProvisionResponseConfig setConfigSettings(List<String> configSettings) {
    this.configSettings = configSettings;
    return this;
  }

  public void unsetConfigSettings() {
    this.configSettings = null;
  }

  /** Returns true if field configSettings is set (has been assigned a value) and false otherwise */
  public boolean isSetConfigSettings() {
    return this.configSettings != null;
  }

  public void setConfigSettingsIsSet(boolean value) {
    if (!value) {
      this.configSettings = null;
    }
  }

  public int getRoutingId() {
    return this.routingId;
  }

  public ServerProvisionResponseConfig setRoutingId(int routingId) {
    this.routingId = routingId;
    // Marks the field as set, so a value of 0 is still treated as present.
    setRoutingIdIsSet(true);
    return this;
  }

  public void unsetRoutingId() {
    // Clears only the bit. getRoutingId still returns the old value, and write still sends it.
    __isset_bit_vector.clear(__ROUTINGID_ISSET_ID);
  }

  /** Returns true if field routingId is set (has been assigned a value) and false otherwise */
  public boolean isSetRoutingId() {
    return __isset_bit_vector.get(__ROUTINGID_ISSET_ID);
  }

  public void setRoutingIdIsSet(boolean value) {
    __isset_bit_vector.set(__ROUTINGID_ISSET_ID, value);
  }

  @Override
  public void setFieldValue(_Fields field, Object value) {
    // A null value unsets the field. Otherwise the value is cast, so a value of the wrong type
    // throws ClassCastException. ROUTING_ID expects an Integer and unboxes it.
    switch (field) {
    case UNIQUE_ID:
      if (value == null) {
        unsetUniqueId();
      } else {
        setUniqueId((String)value);
      }
      break;

    case CERT_CHAIN:
      if (value == null) {
        unsetCertChain();
      } else {
        setCertChain((List<String>)value);
      }
      break;

    case CONFIG_SETTINGS:
      if (value == null) {
        unsetConfigSettings();
      } else {
        setConfigSettings((List<String>)value);
      }
      break;

    case ROUTING_ID:
      if (value == null) {
        unsetRoutingId();
      } else {
        setRoutingId((Integer)value);
      }
      break;

    }
  }

  public void setFieldValue(int fieldID, Object value) {
    // Throws IllegalArgumentException for an unknown id before any field changes.
    setFieldValue(_Fields.findByThriftIdOrThrow(fieldID), value);
  }

  @Override
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case UNIQUE_ID:
      return getUniqueId();

    case CERT_CHAIN:
      return getCertChain();

    case CONFIG_SETTINGS:
      return getConfigSettings();

    case ROUTING_ID:
      // Boxes the int and returns it even when the set bit is clear.
      return new Integer(getRoutingId());

    }
    throw new IllegalStateException();
  }

  public Object getFieldValue(int fieldId) {
    return getFieldValue(_Fields.findByThriftIdOrThrow(fieldId));
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  @Override
  public boolean isSet(_Fields field) {
    switch (field) {
    case UNIQUE_ID:
      return isSetUniqueId();
    case CERT_CHAIN:
      return isSetCertChain();
    case CONFIG_SETTINGS:
      return isSetConfigSettings();
    case ROUTING_ID:
      return isSetRoutingId();
    }
    throw new IllegalStateException();
  }

  public boolean isSet(int fieldID) {
    return isSet(_Fields.findByThriftIdOrThrow(fieldID));
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    // Only an instance of this class can be equal; everything else, null included, is false.
    if (that instanceof ServerProvisionResponseConfig)
      return this.equals((ServerProvisionResponseConfig)that);
    return false;
  }

  public boolean equals(ServerProvisionResponseConfig that) {
    if (that == null)
      return false;

    // Presence is compared first: one side set and the other unset makes them unequal, and both
    // unset counts as equal for that field.
    boolean this_present_uniqueId = true && this.isSetUniqueId();
    boolean that_present_uniqueId = true && that.isSetUniqueId();
    if (this_present_uniqueId || that_present_uniqueId) {
      if (!(this_present_uniqueId && that_present_uniqueId))
        return false;
      if (!this.uniqueId.equals(that.uniqueId))
        return false;
    }

    boolean this_present_certChain = true && this.isSetCertChain();
    boolean that_present_certChain = true && that.isSetCertChain();
    if (this_present_certChain || that_present_certChain) {
      if (!(this_present_certChain && that_present_certChain))
        return false;
      if (!this.certChain.equals(that.certChain))
        return false;
    }

    boolean this_present_configSettings = true && this.isSetConfigSettings();
    boolean that_present_configSettings = true && that.isSetConfigSettings();
    if (this_present_configSettings || that_present_configSettings) {
      if (!(this_present_configSettings && that_present_configSettings))
        return false;
      if (!this.configSettings.equals(that.configSettings))
        return false;
    }

    // routingId is treated as always present, so only the int values are compared and the set bit
    // is ignored. compareTo, by contrast, does look at the bit.
    boolean this_present_routingId = true;
    boolean that_present_routingId = true;
    if (this_present_routingId || that_present_routingId) {
      if (!(this_present_routingId && that_present_routingId))
        return false;
      if (this.routingId != that.routingId)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Appends a presence flag and then the value for each field, in the same way equals compares
    // them, so objects that are equal get the same hash.
    HashCodeBuilder builder = new HashCodeBuilder();

    boolean present_uniqueId = true && (isSetUniqueId());
    builder.append(present_uniqueId);
    if (present_uniqueId)
      builder.append(uniqueId);

    boolean present_certChain = true && (isSetCertChain());
    builder.append(present_certChain);
    if (present_certChain)
      builder.append(certChain);

    boolean present_configSettings = true && (isSetConfigSettings());
    builder.append(present_configSettings);
    if (present_configSettings)
      builder.append(configSettings);

    boolean present_routingId = true;
    builder.append(present_routingId);
    if (present_routingId)
      builder.append(routingId);

    return builder.toHashCode();
  }

  @Override
  public int compareTo(ServerProvisionResponseConfig other) {
    // Instances of different runtime classes are ordered by class name before any field is looked
    // at.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    ServerProvisionResponseConfig typedOther = (ServerProvisionResponseConfig)other;

    // Because false sorts before true, an unset field orders before a set one. Fields are compared
    // in the order uniqueId, certChain, configSettings, routingId, and the first difference
    // decides.
    lastComparison = Boolean.valueOf(isSetUniqueId()).compareTo(typedOther.isSetUniqueId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUniqueId()) {
      lastComparison = TBaseHelper.compareTo(this.uniqueId, typedOther.uniqueId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCertChain()).compareTo(typedOther.isSetCertChain());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCertChain()) {
      lastComparison = TBaseHelper.compareTo(this.certChain, typedOther.certChain);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetConfigSettings()).compareTo(typedOther.isSetConfigSettings());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetConfigSettings()) {
      lastComparison = TBaseHelper.compareTo(this.configSettings, typedOther.configSettings);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRoutingId()).compareTo(typedOther.isSetRoutingId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRoutingId()) {
      // Reached only when both objects have the bit set, since any difference in the bit returned
      // above.
      lastComparison = TBaseHelper.compareTo(this.routingId, typedOther.routingId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    // Unlike the int overloads, this returns null for an unknown id instead of throwing.
    return _Fields.findByThriftId(fieldId);
  }

  @Override
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    // Reads fields until STOP. Fields may arrive in any order, and a repeated id overwrites the
    // earlier value.
    while (true)
    {
      field = iprot.readFieldBegin();
      if (field.type == TType.STOP) { 
        break;
      }
      switch (field.id) {
        case 1: // UNIQUE_ID
          // On a type mismatch the data is skipped and the field keeps whatever it held before the
          // call.
          if (field.type == TType.STRING) {
            this.uniqueId = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // CERT_CHAIN
          if (field.type == TType.LIST) {
            {
              TList _list4 = iprot.readListBegin();
              // The header's size presizes a new list, which replaces any list already here rather
              // than adding to it.
              this.certChain = new ArrayList<String>(_list4.size);
              for (int _i5 = 0; _i5 < _list4.size; ++_i5)
              {
                String _elem6;
                _elem6 = iprot.readString();
                this.certChain.add(_elem6);
              }
              iprot.readListEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // CONFIG_SETTINGS
          if (field.type == TType.LIST) {
            {
              TList _list7 = iprot.readListBegin();
              this.configSettings = new ArrayList<String>(_list7.size);
              for (int _i8 = 0; _i8 < _list7.size; ++_i8)
              {
                String _elem9;
                _elem9 = iprot.readString();
                this.configSettings.add(_elem9);
              }
              iprot.readListEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // ROUTING_ID
          if (field.type == TType.I32) {
            this.routingId = iprot.readI32();
            // The bit is set only when an I32 arrives for id 4. Nothing is cleared before reading,
            // so a reused object keeps old values for fields the stream leaves out.
            setRoutingIdIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          // Unknown ids are skipped, so a sender with extra fields can still be read.
          TProtocolUtil.skip(iprot, field.type);
          break;
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // validate has an empty body, so a missing field does not make read fail.
    validate();
  }

  @Override
  public void write(TProtocol oprot) throws TException {
    // Runs before anything is written, so a check added to validate would stop the write before
    // any bytes go out.
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    // Null fields are left out entirely, and a reader then sees them as unset.
    if (this.uniqueId != null) {
      oprot.writeFieldBegin(UNIQUE_ID_FIELD_DESC);
      oprot.writeString(this.uniqueId);
      oprot.writeFieldEnd();
    }
    if (this.certChain != null) {
      oprot.writeFieldBegin(CERT_CHAIN_FIELD_DESC);
      {
        oprot.writeListBegin(new TList(TType.STRING, this.certChain.size()));
        for (String _iter10 : this.certChain)
        {
          oprot.writeString(_iter10);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    if (this.configSettings != null) {
      // Repeats the null test above, because isSetConfigSettings checks the same condition.
      if (isSetConfigSettings()) {
        oprot.writeFieldBegin(CONFIG_SETTINGS_FIELD_DESC);
        {
          oprot.writeListBegin(new TList(TType.STRING, this.configSettings.size()));
          for (String _iter11 : this.configSettings)
          {
            oprot.writeString(_iter11);
          }
          oprot.writeListEnd();
        }
        oprot.writeFieldEnd();
      }
    }
    // Always sent, even when the set bit is clear, so a reader always sees routingId as set.
    oprot.writeFieldBegin(ROUTING_ID_FIELD_DESC);
    oprot.writeI32(this.routingId);
    oprot.writeFieldEnd();
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // uniqueId, certChain and routingId are always printed, with "null" for an unset reference.
    // configSettings appears only when it is set.
    StringBuilder sb = new StringBuilder("ServerProvisionResponseConfig(");
    boolean first = true;

    sb.append("uniqueId:");
    if (this.uniqueId == null) {
      sb.append("null");
    } else {
      sb.append(this.uniqueId);
    }
    // first only controls whether ", " goes before the next label; after uniqueId it is always
    // false.
    first = false;
    if (!first) sb.append(", ");
    sb.append("certChain:");
    if (this.certChain == null) {
      sb.append("null");
    } else {
      sb.append(this.certChain);
    }
    first = false;
    if (isSetConfigSettings()) {
      if (!first) sb.append(", ");
      sb.append("configSettings:");
      if (this.configSettings == null) {
        sb.append("null");
      } else {
        sb.append(this.configSettings);
      }
      first = false;
    }
    if (!first) sb.append(", ");
    sb.append("routingId:");
    sb.append(this.routingId);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  // Checks nothing. Both read and write call it.
  public void validate() throws TException {
  }

  // write uses this descriptor and the field descriptors below it; their ids and types must match
  // the cases in read.
  private static final TStruct STRUCT_DESC = new TStruct("ServerProvisionResponseConfig");

  private static final TField UNIQUE_ID_FIELD_DESC = new TField("uniqueId", TType.STRING, (short)1);
  private static final TField CERT_CHAIN_FIELD_DESC = new TField("certChain", TType.LIST, (short)2);
  private static final TField CONFIG_SETTINGS_FIELD_DESC = new TField("configSettings", TType.LIST, (short)3);
  private static final TField ROUTING_ID_FIELD_DESC = new TField("routingId", TType.I32, (short)4);

}
