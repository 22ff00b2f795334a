/*
 * Holds one provision response as a serializable Thrift struct: a uniqueId string, two string
 * lists, two strings and an optional list of Setting structs. A field counts as set exactly when
 * its reference is non-null, and that single rule drives copying, equals, hashCode, compareTo,
 * write and toString. Fields can be reached directly, through fluent setters, through the generic
 * _Fields-keyed accessors, or by numeric wire ids 1 to 6. read fills the fields from a TProtocol
 * and skips unknown ids or mismatched types, while write emits only non-null fields in id order
 * followed by a stop marker. The static metadata map is registered with FieldMetaData when the
 * class loads.
 */
package com.braroria.rpc.dm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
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
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Object representing a response to a provision request.
 */
public class ProvisionResponseConfig implements TBase<ProvisionResponseConfig, ProvisionResponseConfig._Fields>, Serializable, Cloneable {
  /**
   * The struct name is only passed to writeStructBegin in write; read does not check it.
   */
  private static final TStruct STRUCT_DESC = new TStruct("ProvisionResponseConfig");

  /**
   * Each descriptor pairs a wire id with a type tag. write emits these ids and read matches
   * incoming ids through _Fields.findByThriftId, so ids 1 to 6 here, the _Fields constants and the
   * metadata map must stay in step.
   */
  private static final TField UNIQUE_ID_FIELD_DESC = new TField("uniqueId", TType.STRING, (short)1);
  private static final TField CERT_CHAIN_FIELD_DESC = new TField("certChain", TType.LIST, (short)2);
  private static final TField TRANS_KEY_FIELD_DESC = new TField("transKey", TType.STRING, (short)3);
  private static final TField CERT_CHAIN_AT_BOOT_FIELD_DESC = new TField("certChainAtBoot", TType.LIST, (short)4);
  private static final TField TRANS_KEY_AT_BOOT_FIELD_DESC = new TField("transKeyAtBoot", TType.STRING, (short)5);
  private static final TField ENTERPRISE_SETTINGS_FIELD_DESC = new TField("enterpriseSettings", TType.LIST, (short)6);

  /**
   * Public fields that callers may assign directly; the setters do nothing more than assign, so
   * both routes leave the object in the same state, and null means unset for every field.
   */
  public String uniqueId;
  public List<String> certChain;
  public String transKey;
  public List<String> certChainAtBoot;
  public String transKeyAtBoot;
  /**
   * The only field marked OPTIONAL in metaDataMap; its elements are Setting structs that are read
   * and written through their own read and write methods.
   */
  public List<Setting> enterpriseSettings; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * Each constant carries the wire id used by findByThriftId and the name used by findByName;
     * the id must equal the one in the matching TField descriptor above.
     */
    UNIQUE_ID((short)1, "uniqueId"),
    CERT_CHAIN((short)2, "certChain"),
    TRANS_KEY((short)3, "transKey"),
    CERT_CHAIN_AT_BOOT((short)4, "certChainAtBoot"),
    TRANS_KEY_AT_BOOT((short)5, "transKeyAtBoot"),
    ENTERPRISE_SETTINGS((short)6, "enterpriseSettings");

    /**
     * Filled once in the static block from each constant's field name, so findByName("certChain")
     * returns CERT_CHAIN, while any other string, including a different letter case, returns null.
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
      // Maps the numeric id straight to its constant; for example 4 gives CERT_CHAIN_AT_BOOT,
      // while 0, 7 or a negative id falls through to null, which read treats as an unknown field
      // to skip.
      switch(fieldId) {
        case 1: // UNIQUE_ID
          return UNIQUE_ID;
        case 2: // CERT_CHAIN
          return CERT_CHAIN;
        case 3: // TRANS_KEY
          return TRANS_KEY;
        case 4: // CERT_CHAIN_AT_BOOT
          return CERT_CHAIN_AT_BOOT;
        case 5: // TRANS_KEY_AT_BOOT
          return TRANS_KEY_AT_BOOT;
        case 6: // ENTERPRISE_SETTINGS
          return ENTERPRISE_SETTINGS;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      // For example an id of 9 throws with the message "Field 9 doesn't exist!"; the int-based
      // setFieldValue, getFieldValue and isSet go through here, so a bad id fails before any field
      // is touched.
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

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  /**
   * Maps every field to its name, requirement type and value type; it is wrapped unmodifiable
   * before publishing, so the map cannot be altered after class initialization.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.UNIQUE_ID, new FieldMetaData("uniqueId", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.CERT_CHAIN, new FieldMetaData("certChain", TFieldRequirementType.DEFAULT, 
        new ListMetaData(TType.LIST, 
            new FieldValueMetaData(TType.STRING))));
    tmpMap.put(_Fields.TRANS_KEY, new FieldMetaData("transKey", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.CERT_CHAIN_AT_BOOT, new FieldMetaData("certChainAtBoot", TFieldRequirementType.DEFAULT, 
        new ListMetaData(TType.LIST, 
            new FieldValueMetaData(TType.STRING))));
    tmpMap.put(_Fields.TRANS_KEY_AT_BOOT, new FieldMetaData("transKeyAtBoot", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    // ENTERPRISE_SETTINGS is the only OPTIONAL entry and the others are DEFAULT; its
    // StructMetaData points at Setting.class so the nested element type can be resolved.
    tmpMap.put(_Fields.ENTERPRISE_SETTINGS, new FieldMetaData("enterpriseSettings", TFieldRequirementType.OPTIONAL, 
        new ListMetaData(TType.LIST, 
            new StructMetaData(TType.STRUCT, Setting.class))));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registering under this class lets FieldMetaData look up the field metadata by class; it runs
    // once, when the class is initialized.
    FieldMetaData.addStructMetaDataMap(ProvisionResponseConfig.class, metaDataMap);
  }

  /**
   * Leaves all six fields null, so every field starts unset.
   */
  public ProvisionResponseConfig() {
  }

  /**
   * Assigns the five non-optional fields exactly as given, storing the list references themselves,
   * so later changes to a caller's list show up here; enterpriseSettings stays null.
   */
  public ProvisionResponseConfig(
    String uniqueId,
    List<String> certChain,
    String transKey,
    List<String> certChainAtBoot,
    String transKeyAtBoot)
  {
    this();
    this.uniqueId = uniqueId;
    this.certChain = certChain;
    this.transKey = transKey;
    this.certChainAtBoot = certChainAtBoot;
    this.transKeyAtBoot = transKeyAtBoot;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public ProvisionResponseConfig(ProvisionResponseConfig other) {
    // Copies only fields that are set, so unset fields stay null in the copy; strings are shared,
    // which is harmless because String is immutable.
    if (other.isSetUniqueId()) {
      this.uniqueId = other.uniqueId;
    }
    if (other.isSetCertChain()) {
      // A new ArrayList holding the same element references means adding to or removing from the
      // copy's list leaves the source list unchanged.
      List<String> __this__certChain = new ArrayList<String>();
      for (String other_element : other.certChain) {
        __this__certChain.add(other_element);
      }
      this.certChain = __this__certChain;
    }
    if (other.isSetTransKey()) {
      this.transKey = other.transKey;
    }
    if (other.isSetCertChainAtBoot()) {
      List<String> __this__certChainAtBoot = new ArrayList<String>();
      for (String other_element : other.certChainAtBoot) {
        __this__certChainAtBoot.add(other_element);
      }
      this.certChainAtBoot = __this__certChainAtBoot;
    }
    if (other.isSetTransKeyAtBoot()) {
      this.transKeyAtBoot = other.transKeyAtBoot;
    }
    if (other.isSetEnterpriseSettings()) {
      // Each element is passed to new Setting(element) instead of adding the source reference, so
      // the copy's list holds Setting objects distinct from the source's.
      List<Setting> __this__enterpriseSettings = new ArrayList<Setting>();
      for (Setting other_element : other.enterpriseSettings) {
        __this__enterpriseSettings.add(new Setting(other_element));
      }
      this.enterpriseSettings = __this__enterpriseSettings;
    }
  }

  /**
   * deepCopy and clone both delegate to the copy constructor, so they return equal results.
   */
  public ProvisionResponseConfig deepCopy() {
    return new ProvisionResponseConfig(this);
  }

  @Deprecated
  public ProvisionResponseConfig clone() {
    return new ProvisionResponseConfig(this);
  }

  /**
   * Resets all six fields to null, leaving the object in the same state as the no-argument
   * constructor.
   */
  public void clear() {
    this.uniqueId = null;
    this.certChain = null;
    this.transKey = null;
    this.certChainAtBoot = null;
    this.transKeyAtBoot = null;
    this.enterpriseSettings = null;
  }

  public String getUniqueId() {
    return this.uniqueId;
  }

  /**
   * Returns this so calls can be chained, e.g. new
   * ProvisionResponseConfig().setUniqueId(a).setTransKey(b); passing null is the same as
   * unsetUniqueId.
   */
  public ProvisionResponseConfig setUniqueId(String uniqueId) {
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

  /**
   * Because set-ness is only a non-null reference, true has no effect here; only false changes
   * anything, by clearing the field.
   */
  public void setUniqueIdIsSet(boolean value) {
    if (!value) {
      this.uniqueId = null;
    }
  }

  /**
   * Returns 0 both for an unset list and for a set but empty one; use isSetCertChain to tell those
   * apart.
   */
  public int getCertChainSize() {
    return (this.certChain == null) ? 0 : this.certChain.size();
  }

  /**
   * Returns null rather than an empty iterator when the list is unset, so callers must check
   * before iterating.
   */
  public java.util.Iterator<String> getCertChainIterator() {
    return (this.certChain == null) ? null : this.certChain.iterator();
  }

  /**
   * Creates the list on first use, so calling addToCertChain(x) on a fresh object makes
   * isSetCertChain true and the size 1.
   */
  public void addToCertChain(String elem) {
    if (this.certChain == null) {
      this.certChain = new ArrayList<String>();
    }
    this.certChain.add(elem);
  }

  /**
   * Returns the live list, not a copy, so changes made through it alter this struct and what write
   * will send.
   */
  public List<String> getCertChain() {
    return this.certChain;
  }

  public ProvisionResponseConfig setCertChain(List<String> certChain) {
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

  public String getTransKey() {
    return this.transKey;
  }

  public ProvisionResponseConfig setTransKey(String transKey) {
    this.transKey = transKey;
    return this;
  }

  public void unsetTransKey() {
    this.transKey = null;
  }

  /** Returns true if field transKey is set (has been assigned a value) and false otherwise */
  public boolean isSetTransKey() {
    return this.transKey != null;
  }

  public void setTransKeyIsSet(boolean value) {
    if (!value) {
      this.transKey = null;
    }
  }

  /**
   * Same rule as certChain: 0 for both unset and empty lists.
   */
  public int getCertChainAtBootSize() {
    return (this.certChainAtBoot == null) ? 0 : this.certChainAtBoot.size();
  }

  /**
   * Null when the list is unset, so check before use.
   */
  public java.util.Iterator<String> getCertChainAtBootIterator() {
    return (this.certChainAtBoot == null) ? null : this.certChainAtBoot.iterator();
  }

  /**
   * Lazily creates the list, so the first add also marks the field as set.
   */
  public void addToCertChainAtBoot(String elem) {
    if (this.certChainAtBoot == null) {
      this.certChainAtBoot = new ArrayList<String>();
    }
    this.certChainAtBoot.add(elem);
  }

  public List<String> getCertChainAtBoot() {
    return this.certChainAtBoot;
  }

  public ProvisionResponseConfig setCertChainAtBoot(List<String> certChainAtBoot) {
    this.certChainAtBoot = certChainAtBoot;
    return this;
  }

  public void unsetCertChainAtBoot() {
    this.certChainAtBoot = null;
  }

  /** Returns true if field certChainAtBoot is set (has been assigned a value) and false otherwise */
  public boolean isSetCertChainAtBoot() {
    return this.certChainAtBoot != null;
  }

  public void setCertChainAtBootIsSet(boolean value) {
    if (!value) {
      this.certChainAtBoot = null;
    }
  }

  public String getTransKeyAtBoot() {
    return this.transKeyAtBoot;
  }

  public ProvisionResponseConfig setTransKeyAtBoot(String transKeyAtBoot) {
    this.transKeyAtBoot = transKeyAtBoot;
    return this;
  }

  public void unsetTransKeyAtBoot() {
    this.transKeyAtBoot = null;
  }

  /** Returns true if field transKeyAtBoot is set (has been assigned a value) and false otherwise */
  public boolean isSetTransKeyAtBoot() {
    return this.transKeyAtBoot != null;
  }

  public void setTransKeyAtBootIsSet(boolean value) {
    if (!value) {
      this.transKeyAtBoot = null;
    }
  }

  /**
   * Returns 0 for both an unset and an empty settings list; write still emits an empty but set
   * list.
   */
  public int getEnterpriseSettingsSize() {
    return (this.enterpriseSettings == null) ? 0 : this.enterpriseSettings.size();
  }

  /**
   * Null rather than an empty iterator when no settings list exists.
   */
  public java.util.Iterator<Setting> getEnterpriseSettingsIterator() {
    return (this.enterpriseSettings == null) ? null : this.enterpriseSettings.iterator();
  }

  /**
   * Lazily creates the list, so adding one Setting to a fresh object makes the optional field
   * present on the wire.
   */
  public void addToEnterpriseSettings(Setting elem) {
    if (this.enterpriseSettings == null) {
      this.enterpriseSettings = new ArrayList<Setting>();
    }
    this.enterpriseSettings.add(elem);
  }

  /**
   * Returns the live list, so changes through it are sent by write.
   */
  public List<Setting> getEnterpriseSettings() {
    return this.enterpriseSettings;
  }

  public ProvisionResponseConfig setEnterpriseSettings(List<Setting> enterpriseSettings) {
    this.enterpriseSettings = enterpriseSettings;
    return this;
  }

  public void unsetEnterpriseSettings() {
    this.enterpriseSettings = null;
  }

  /** Returns true if field enterpriseSettings is set (has been assigned a value) and false otherwise */
  public boolean isSetEnterpriseSettings() {
    return this.enterpriseSettings != null;
  }

  public void setEnterpriseSettingsIsSet(boolean value) {
    if (!value) {
      this.enterpriseSettings = null;
    }
  }

  /**
   * Generic setter keyed by _Fields: null routes to the matching unset method, anything else is
   * cast to the field's type. A non-String for a string field throws ClassCastException at the
   * cast, while the list casts are unchecked, so element types are not verified here.
   */
  public void setFieldValue(_Fields field, Object value) {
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

    case TRANS_KEY:
      if (value == null) {
        unsetTransKey();
      } else {
        setTransKey((String)value);
      }
      break;

    case CERT_CHAIN_AT_BOOT:
      if (value == null) {
        unsetCertChainAtBoot();
      } else {
        setCertChainAtBoot((List<String>)value);
      }
      break;

    case TRANS_KEY_AT_BOOT:
      if (value == null) {
        unsetTransKeyAtBoot();
      } else {
        setTransKeyAtBoot((String)value);
      }
      break;

    case ENTERPRISE_SETTINGS:
      if (value == null) {
        unsetEnterpriseSettings();
      } else {
        setEnterpriseSettings((List<Setting>)value);
      }
      break;

    }
  }

  /**
   * Resolves the id with findByThriftIdOrThrow, so an unknown id throws IllegalArgumentException
   * before any field changes.
   */
  public void setFieldValue(int fieldID, Object value) {
    setFieldValue(_Fields.findByThriftIdOrThrow(fieldID), value);
  }

  /**
   * Returns the raw field value, null when unset, and for lists the live list itself. The trailing
   * throw is reached only if a constant has no case in the switch.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case UNIQUE_ID:
      return getUniqueId();

    case CERT_CHAIN:
      return getCertChain();

    case TRANS_KEY:
      return getTransKey();

    case CERT_CHAIN_AT_BOOT:
      return getCertChainAtBoot();

    case TRANS_KEY_AT_BOOT:
      return getTransKeyAtBoot();

    case ENTERPRISE_SETTINGS:
      return getEnterpriseSettings();

    }
    throw new IllegalStateException();
  }

  /**
   * Unknown ids throw IllegalArgumentException through findByThriftIdOrThrow.
   */
  public Object getFieldValue(int fieldId) {
    return getFieldValue(_Fields.findByThriftIdOrThrow(fieldId));
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Delegates to the per-field null checks, so true means the reference is non-null.
    switch (field) {
    case UNIQUE_ID:
      return isSetUniqueId();
    case CERT_CHAIN:
      return isSetCertChain();
    case TRANS_KEY:
      return isSetTransKey();
    case CERT_CHAIN_AT_BOOT:
      return isSetCertChainAtBoot();
    case TRANS_KEY_AT_BOOT:
      return isSetTransKeyAtBoot();
    case ENTERPRISE_SETTINGS:
      return isSetEnterpriseSettings();
    }
    throw new IllegalStateException();
  }

  public boolean isSet(int fieldID) {
    return isSet(_Fields.findByThriftIdOrThrow(fieldID));
  }

  @Override
  public boolean equals(Object that) {
    // Any instance of this class, including a subclass, goes to the typed overload; every other
    // type and null give false.
    if (that == null)
      return false;
    if (that instanceof ProvisionResponseConfig)
      return this.equals((ProvisionResponseConfig)that);
    return false;
  }

  /**
   * Walks the fields in id order: both unset counts as a match, exactly one set returns false, and
   * both set compares with equals. The first mismatch ends the walk with false.
   */
  public boolean equals(ProvisionResponseConfig that) {
    if (that == null)
      return false;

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
      // List.equals compares the elements pairwise in order, so lists holding the same strings in
      // a different order are unequal.
      if (!this.certChain.equals(that.certChain))
        return false;
    }

    boolean this_present_transKey = true && this.isSetTransKey();
    boolean that_present_transKey = true && that.isSetTransKey();
    if (this_present_transKey || that_present_transKey) {
      if (!(this_present_transKey && that_present_transKey))
        return false;
      if (!this.transKey.equals(that.transKey))
        return false;
    }

    boolean this_present_certChainAtBoot = true && this.isSetCertChainAtBoot();
    boolean that_present_certChainAtBoot = true && that.isSetCertChainAtBoot();
    if (this_present_certChainAtBoot || that_present_certChainAtBoot) {
      if (!(this_present_certChainAtBoot && that_present_certChainAtBoot))
        return false;
      if (!this.certChainAtBoot.equals(that.certChainAtBoot))
        return false;
    }

    boolean this_present_transKeyAtBoot = true && this.isSetTransKeyAtBoot();
    boolean that_present_transKeyAtBoot = true && that.isSetTransKeyAtBoot();
    if (this_present_transKeyAtBoot || that_present_transKeyAtBoot) {
      if (!(this_present_transKeyAtBoot && that_present_transKeyAtBoot))
        return false;
      if (!this.transKeyAtBoot.equals(that.transKeyAtBoot))
        return false;
    }

    boolean this_present_enterpriseSettings = true && this.isSetEnterpriseSettings();
    boolean that_present_enterpriseSettings = true && that.isSetEnterpriseSettings();
    if (this_present_enterpriseSettings || that_present_enterpriseSettings) {
      if (!(this_present_enterpriseSettings && that_present_enterpriseSettings))
        return false;
      // Settings lists are compared element by element in order through each Setting's equals.
      if (!this.enterpriseSettings.equals(that.enterpriseSettings))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Appends, for each field in the same order as equals, a presence flag followed by the value
    // when it is set, so objects that equals treats as equal hash alike. For example, an object
    // with only uniqueId "a" set appends true, "a", then false five times.
    HashCodeBuilder builder = new HashCodeBuilder();

    boolean present_uniqueId = true && (isSetUniqueId());
    builder.append(present_uniqueId);
    if (present_uniqueId)
      builder.append(uniqueId);

    boolean present_certChain = true && (isSetCertChain());
    builder.append(present_certChain);
    if (present_certChain)
      builder.append(certChain);

    boolean present_transKey = true && (isSetTransKey());
    builder.append(present_transKey);
    if (present_transKey)
      builder.append(transKey);

    boolean present_certChainAtBoot = true && (isSetCertChainAtBoot());
    builder.append(present_certChainAtBoot);
    if (present_certChainAtBoot)
      builder.append(certChainAtBoot);

    boolean present_transKeyAtBoot = true && (isSetTransKeyAtBoot());
    builder.append(present_transKeyAtBoot);
    if (present_transKeyAtBoot)
      builder.append(transKeyAtBoot);

    boolean present_enterpriseSettings = true && (isSetEnterpriseSettings());
    builder.append(present_enterpriseSettings);
    if (present_enterpriseSettings)
      builder.append(enterpriseSettings);

    return builder.toHashCode();
  }

  /**
   * Orders first by class name when the classes differ, then field by field in id order. An unset
   * field sorts before a set one because Boolean false is less than true, and when both are set
   * TBaseHelper.compareTo decides; the first nonzero result is returned.
   */
  public int compareTo(ProvisionResponseConfig other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    ProvisionResponseConfig typedOther = (ProvisionResponseConfig)other;

    // For example, if this uniqueId is unset and other's is set, false compared to true gives a
    // negative result and the later fields are never examined.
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
    lastComparison = Boolean.valueOf(isSetTransKey()).compareTo(typedOther.isSetTransKey());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTransKey()) {
      lastComparison = TBaseHelper.compareTo(this.transKey, typedOther.transKey);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCertChainAtBoot()).compareTo(typedOther.isSetCertChainAtBoot());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCertChainAtBoot()) {
      lastComparison = TBaseHelper.compareTo(this.certChainAtBoot, typedOther.certChainAtBoot);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTransKeyAtBoot()).compareTo(typedOther.isSetTransKeyAtBoot());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTransKeyAtBoot()) {
      lastComparison = TBaseHelper.compareTo(this.transKeyAtBoot, typedOther.transKeyAtBoot);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetEnterpriseSettings()).compareTo(typedOther.isSetEnterpriseSettings());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEnterpriseSettings()) {
      lastComparison = TBaseHelper.compareTo(this.enterpriseSettings, typedOther.enterpriseSettings);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Unlike the int-based accessors, returns null for an unknown id instead of throwing.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Reads field headers until a STOP type arrives. Fields with unknown ids, or with a wire type
   * other than the expected one, are consumed with TProtocolUtil.skip so the stream stays aligned,
   * and readFieldEnd follows every field so the protocol's framing stays in step.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      if (field.type == TType.STOP) { 
        break;
      }
      // field.id comes from the wire; a null result means this struct has no field with that id.
      _Fields fieldId = _Fields.findByThriftId(field.id);
      if (fieldId == null) {
        TProtocolUtil.skip(iprot, field.type);
      } else {
        switch (fieldId) {
          case UNIQUE_ID:
            // The type check protects against a sender using a different type for the same id; in
            // that case the value is skipped and the field keeps whatever it held before read.
            if (field.type == TType.STRING) {
              this.uniqueId = iprot.readString();
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case CERT_CHAIN:
            if (field.type == TType.LIST) {
              {
                // The list header's size both presizes the ArrayList and bounds the loop; a size
                // of 3 reads exactly three strings. The received list replaces any existing one
                // rather than appending to it.
                TList _list8 = iprot.readListBegin();
                this.certChain = new ArrayList<String>(_list8.size);
                for (int _i9 = 0; _i9 < _list8.size; ++_i9)
                {
                  String _elem10;
                  _elem10 = iprot.readString();
                  this.certChain.add(_elem10);
                }
                iprot.readListEnd();
              }
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case TRANS_KEY:
            if (field.type == TType.STRING) {
              this.transKey = iprot.readString();
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case CERT_CHAIN_AT_BOOT:
            if (field.type == TType.LIST) {
              {
                // Same pattern as certChain: the header size sets how many strings are read, and
                // the new list replaces the old one.
                TList _list11 = iprot.readListBegin();
                this.certChainAtBoot = new ArrayList<String>(_list11.size);
                for (int _i12 = 0; _i12 < _list11.size; ++_i12)
                {
                  String _elem13;
                  _elem13 = iprot.readString();
                  this.certChainAtBoot.add(_elem13);
                }
                iprot.readListEnd();
              }
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case TRANS_KEY_AT_BOOT:
            if (field.type == TType.STRING) {
              this.transKeyAtBoot = iprot.readString();
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case ENTERPRISE_SETTINGS:
            if (field.type == TType.LIST) {
              {
                // Each element is a new Setting that reads itself from the same protocol, so it
                // must consume its whole nested struct before the next element starts.
                TList _list14 = iprot.readListBegin();
                this.enterpriseSettings = new ArrayList<Setting>(_list14.size);
                for (int _i15 = 0; _i15 < _list14.size; ++_i15)
                {
                  Setting _elem16;
                  _elem16 = new Setting();
                  _elem16.read(iprot);
                  this.enterpriseSettings.add(_elem16);
                }
                iprot.readListEnd();
              }
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
        }
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // Runs only after the struct end has been read, so it sees every field received.
    validate();
  }

  public void write(TProtocol oprot) throws TException {
    // Runs before anything is written, so a rejection would leave the output untouched.
    validate();

    // Fields follow in id order 1 to 6, each wrapped in begin and end calls; null fields are
    // omitted entirely, which the reader sees as unset.
    oprot.writeStructBegin(STRUCT_DESC);
    if (this.uniqueId != null) {
      oprot.writeFieldBegin(UNIQUE_ID_FIELD_DESC);
      oprot.writeString(this.uniqueId);
      oprot.writeFieldEnd();
    }
    if (this.certChain != null) {
      oprot.writeFieldBegin(CERT_CHAIN_FIELD_DESC);
      {
        // The header records the element type and the current size, then exactly that many strings
        // follow, so the list must not change while it is being written.
        oprot.writeListBegin(new TList(TType.STRING, this.certChain.size()));
        for (String _iter17 : this.certChain)
        {
          oprot.writeString(_iter17);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    if (this.transKey != null) {
      oprot.writeFieldBegin(TRANS_KEY_FIELD_DESC);
      oprot.writeString(this.transKey);
      oprot.writeFieldEnd();
    }
    if (this.certChainAtBoot != null) {
      oprot.writeFieldBegin(CERT_CHAIN_AT_BOOT_FIELD_DESC);
      {
        // Same framing as certChain: the size goes in the header, followed by that many strings.
        oprot.writeListBegin(new TList(TType.STRING, this.certChainAtBoot.size()));
        for (String _iter18 : this.certChainAtBoot)
        {
          oprot.writeString(_iter18);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    if (this.transKeyAtBoot != null) {
      oprot.writeFieldBegin(TRANS_KEY_AT_BOOT_FIELD_DESC);
      oprot.writeString(this.transKeyAtBoot);
      oprot.writeFieldEnd();
    }
    // When null, the optional settings field is left out entirely; otherwise each Setting writes
    // its own nested struct inside the list.
    if (this.enterpriseSettings != null) {
      if (isSetEnterpriseSettings()) {
        oprot.writeFieldBegin(ENTERPRISE_SETTINGS_FIELD_DESC);
        {
          oprot.writeListBegin(new TList(TType.STRUCT, this.enterpriseSettings.size()));
          for (Setting _iter19 : this.enterpriseSettings)
          {
            _iter19.write(oprot);
          }
          oprot.writeListEnd();
        }
        oprot.writeFieldEnd();
      }
    }
    // The STOP marker is what ends the field loop in read.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("ProvisionResponseConfig(");
    boolean first = true;

    sb.append("uniqueId:");
    if (this.uniqueId == null) {
      sb.append("null");
    } else {
      sb.append(this.uniqueId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("certChain:");
    if (this.certChain == null) {
      sb.append("null");
    } else {
      sb.append(this.certChain);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("transKey:");
    if (this.transKey == null) {
      sb.append("null");
    } else {
      sb.append(this.transKey);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("certChainAtBoot:");
    if (this.certChainAtBoot == null) {
      sb.append("null");
    } else {
      sb.append(this.certChainAtBoot);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("transKeyAtBoot:");
    if (this.transKeyAtBoot == null) {
      sb.append("null");
    } else {
      sb.append(this.transKeyAtBoot);
    }
    first = false;
    if (isSetEnterpriseSettings()) {
      if (!first) sb.append(", ");
      sb.append("enterpriseSettings:");
      if (this.enterpriseSettings == null) {
        sb.append("null");
      } else {
        sb.append(this.enterpriseSettings);
      }
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Called at the end of read and at the start of write; its body is empty, so any combination of
   * set and unset fields passes.
   */
  public void validate() throws TException {
  }

}
