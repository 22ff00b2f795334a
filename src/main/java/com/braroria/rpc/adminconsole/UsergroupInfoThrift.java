/*
 * Holds a Thrift struct with two required int ids and two required strings, and reads and writes
 * it field by field through a TProtocol. The int fields are marked as set with bits in
 * __isset_bit_vector, while each string counts as set whenever it is non-null. read fills the
 * fields from the stream, then checks the int bits itself and calls validate for the strings.
 * write calls validate first and then emits the fields in id order, ending with a STOP marker.
 * _Fields and metaDataMap map field ids and names to constants and type data, and the generic
 * accessors, equals, hashCode and compareTo are keyed on them.
 */
package com.braroria.rpc.adminconsole;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class UsergroupInfoThrift implements TBase<UsergroupInfoThrift, UsergroupInfoThrift._Fields>, Serializable, Cloneable {
  /**
   * Struct header passed to writeStructBegin. read never checks the incoming struct name.
   */
  private static final TStruct STRUCT_DESC = new TStruct("UsergroupInfoThrift");

  /**
   * Each descriptor pairs a field name with its wire type and id. The ids must match both the
   * _Fields constants and the cases in read, or written data will not be read back.
   */
  private static final TField ENTERPRISE_ROUTING_ID_FIELD_DESC = new TField("enterpriseRoutingId", TType.I32, (short)1);
  private static final TField USERGROUP_ID_FIELD_DESC = new TField("usergroupId", TType.I32, (short)2);
  private static final TField MAIL_SBJ_FIELD_DESC = new TField("mailSbj", TType.STRING, (short)3);
  private static final TField MAIL_TXT_FIELD_DESC = new TField("mailTxt", TType.STRING, (short)4);

  /**
   * The ints are primitives and cannot hold null, so whether they are set lives in
   * __isset_bit_vector and not in the value itself.
   */
  public int enterpriseRoutingId;
  public int usergroupId;
  public String mailSbj;
  public String mailTxt;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    ENTERPRISE_ROUTING_ID((short)1, "enterpriseRoutingId"),
    USERGROUP_ID((short)2, "usergroupId"),
    MAIL_SBJ((short)3, "mailSbj"),
    MAIL_TXT((short)4, "mailTxt");

    /**
     * Filled once in the static block below from every constant, so findByName needs no switch.
     * Unknown names give null from HashMap.get.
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
      _Fields fields;
      // Maps a wire id to its constant. Any id other than 1 to 4 yields null, which fieldForId
      // passes through unchanged.
      switch(fieldId) {
        case 1: // ENTERPRISE_ROUTING_ID
          fields = ENTERPRISE_ROUTING_ID;
          break;
        case 2: // USERGROUP_ID
          fields = USERGROUP_ID;
          break;
        case 3: // MAIL_SBJ
          fields = MAIL_SBJ;
          break;
        case 4: // MAIL_TXT
          fields = MAIL_TXT;
          break;
        default:
          fields = null;
          break;
      }
      return fields;
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      // Used by the int-keyed setFieldValue, getFieldValue and isSet, so a bad id such as 9 fails
      // here with IllegalArgumentException instead of reaching their switches.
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

  // isset id assignments
  private static final int __ENTERPRISEROUTINGID_ISSET_ID = 0;
  private static final int __USERGROUPID_ISSET_ID = 1;
  /**
   * One bit per int field, at the two indices above. The strings need no bit because null already
   * means unset.
   */
  private BitSet __isset_bit_vector = new BitSet(2);

  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // All four fields are recorded as REQUIRED. The map is wrapped unmodifiable and registered
    // with FieldMetaData under this class, so generic Thrift code can look up the field types by
    // class.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.ENTERPRISE_ROUTING_ID, new FieldMetaData("enterpriseRoutingId", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.USERGROUP_ID, new FieldMetaData("usergroupId", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.MAIL_SBJ, new FieldMetaData("mailSbj", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.MAIL_TXT, new FieldMetaData("mailTxt", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.STRING)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(UsergroupInfoThrift.class, metaDataMap);
  }

  public UsergroupInfoThrift() {
  }

  public UsergroupInfoThrift(
    int enterpriseRoutingId,
    int usergroupId,
    String mailSbj,
    String mailTxt)
  {
    // Sets both int bits but stores the strings as given, so passing null here is accepted and
    // only fails later, in validate during write.
    this();
    this.enterpriseRoutingId = enterpriseRoutingId;
    setEnterpriseRoutingIdIsSet(true);
    this.usergroupId = usergroupId;
    setUsergroupIdIsSet(true);
    this.mailSbj = mailSbj;
    this.mailTxt = mailTxt;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public UsergroupInfoThrift(UsergroupInfoThrift other) {
    // Copies the bits into this object's own BitSet instead of sharing the other's, so later set
    // or unset calls on either object stay independent. Sharing the String references is enough
    // because strings are immutable.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    this.enterpriseRoutingId = other.enterpriseRoutingId;
    this.usergroupId = other.usergroupId;
    // When the source string is null the target field keeps its default null, so the copy ends in
    // the same state either way.
    if (other.isSetMailSbj()) {
      this.mailSbj = other.mailSbj;
    }
    if (other.isSetMailTxt()) {
      this.mailTxt = other.mailTxt;
    }
  }

  public UsergroupInfoThrift deepCopy() {
    return new UsergroupInfoThrift(this);
  }

  @Deprecated
  public UsergroupInfoThrift clone() {
    return new UsergroupInfoThrift(this);
  }

  @Override
  public void clear() {
    // Clears both int bits and zeroes the ints, and nulls the strings. After this, validate and
    // write throw until both strings are assigned again.
    setEnterpriseRoutingIdIsSet(false);
    this.enterpriseRoutingId = 0;
    setUsergroupIdIsSet(false);
    this.usergroupId = 0;
    this.mailSbj = null;
    this.mailTxt = null;
  }

  public int getEnterpriseRoutingId() {
    return this.enterpriseRoutingId;
  }

  public UsergroupInfoThrift setEnterpriseRoutingId(int enterpriseRoutingId) {
    this.enterpriseRoutingId = enterpriseRoutingId;
    setEnterpriseRoutingIdIsSet(true);
    return this;
  }

  public void unsetEnterpriseRoutingId() {
    // Clears only the bit. The int value stays in the field, so the getter still returns it and
    // write still sends it.
    __isset_bit_vector.clear(__ENTERPRISEROUTINGID_ISSET_ID);
  }

  /** Returns true if field enterpriseRoutingId is set (has been assigned a value) and false otherwise */
  public boolean isSetEnterpriseRoutingId() {
    return __isset_bit_vector.get(__ENTERPRISEROUTINGID_ISSET_ID);
  }

  public void setEnterpriseRoutingIdIsSet(boolean value) {
    __isset_bit_vector.set(__ENTERPRISEROUTINGID_ISSET_ID, value);
  }

  public int getUsergroupId() {
    return this.usergroupId;
  }

  public UsergroupInfoThrift setUsergroupId(int usergroupId) {
    this.usergroupId = usergroupId;
    setUsergroupIdIsSet(true);
    return this;
  }

  public void unsetUsergroupId() {
    __isset_bit_vector.clear(__USERGROUPID_ISSET_ID);
  }

  /** Returns true if field usergroupId is set (has been assigned a value) and false otherwise */
  public boolean isSetUsergroupId() {
    return __isset_bit_vector.get(__USERGROUPID_ISSET_ID);
  }

  public void setUsergroupIdIsSet(boolean value) {
    __isset_bit_vector.set(__USERGROUPID_ISSET_ID, value);
  }

  public String getMailSbj() {
    return this.mailSbj;
  }

  public UsergroupInfoThrift setMailSbj(String mailSbj) {
    this.mailSbj = mailSbj;
    return this;
  }

  public void unsetMailSbj() {
    this.mailSbj = null;
  }

  /** Returns true if field mailSbj is set (has been assigned a value) and false otherwise */
  public boolean isSetMailSbj() {
    return this.mailSbj != null;
  }

  public void setMailSbjIsSet(boolean value) {
    // Passing true has no effect, because a string becomes set only when a non-null value is
    // assigned.
    if (!value) {
      this.mailSbj = null;
    }
  }

  public String getMailTxt() {
    return this.mailTxt;
  }

  public UsergroupInfoThrift setMailTxt(String mailTxt) {
    this.mailTxt = mailTxt;
    return this;
  }

  public void unsetMailTxt() {
    this.mailTxt = null;
  }

  /** Returns true if field mailTxt is set (has been assigned a value) and false otherwise */
  public boolean isSetMailTxt() {
    return this.mailTxt != null;
  }

  public void setMailTxtIsSet(boolean value) {
    if (!value) {
      this.mailTxt = null;
    }
  }

  /**
   * Generic setter. A null value means unset, and any other value is cast, so a wrong type such as
   * a String for an int field throws ClassCastException. An Integer is unboxed before the setter
   * runs.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case ENTERPRISE_ROUTING_ID:
      if (value == null) {
        unsetEnterpriseRoutingId();
      } else {
        setEnterpriseRoutingId((Integer)value);
      }
      break;

    case USERGROUP_ID:
      if (value == null) {
        unsetUsergroupId();
      } else {
        setUsergroupId((Integer)value);
      }
      break;

    case MAIL_SBJ:
      if (value == null) {
        unsetMailSbj();
      } else {
        setMailSbj((String)value);
      }
      break;

    case MAIL_TXT:
      if (value == null) {
        unsetMailTxt();
      } else {
        setMailTxt((String)value);
      }
      break;

    }
  }

  public void setFieldValue(int fieldID, Object value) {
    setFieldValue(_Fields.findByThriftIdOrThrow(fieldID), value);
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case ENTERPRISE_ROUTING_ID:
      // Boxes the current int whether or not its bit is set, so an unset field still returns its
      // stored value, for example 0 after clear.
      return new Integer(getEnterpriseRoutingId());

    case USERGROUP_ID:
      return new Integer(getUsergroupId());

    case MAIL_SBJ:
      return getMailSbj();

    case MAIL_TXT:
      return getMailTxt();

    }
    // Reached by no current constant, since each of the four is returned above.
    throw new IllegalStateException();
  }

  public Object getFieldValue(int fieldId) {
    return getFieldValue(_Fields.findByThriftIdOrThrow(fieldId));
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    switch (field) {
    case ENTERPRISE_ROUTING_ID:
      return isSetEnterpriseRoutingId();
    case USERGROUP_ID:
      return isSetUsergroupId();
    case MAIL_SBJ:
      return isSetMailSbj();
    case MAIL_TXT:
      return isSetMailTxt();
    }
    // Like getFieldValue, reached by no current constant.
    throw new IllegalStateException();
  }

  public boolean isSet(int fieldID) {
    return isSet(_Fields.findByThriftIdOrThrow(fieldID));
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof UsergroupInfoThrift)
      return this.equals((UsergroupInfoThrift)that);
    return false;
  }

  public boolean equals(UsergroupInfoThrift that) {
    if (that == null)
      return false;

    // The int fields count as present on both sides regardless of their bits, so only their values
    // are compared. Two objects with equal ints are equal even if one has had its bit unset.
    boolean this_present_enterpriseRoutingId = true;
    boolean that_present_enterpriseRoutingId = true;
    if (this_present_enterpriseRoutingId || that_present_enterpriseRoutingId) {
      if (!(this_present_enterpriseRoutingId && that_present_enterpriseRoutingId))
        return false;
      if (this.enterpriseRoutingId != that.enterpriseRoutingId)
        return false;
    }

    boolean this_present_usergroupId = true;
    boolean that_present_usergroupId = true;
    if (this_present_usergroupId || that_present_usergroupId) {
      if (!(this_present_usergroupId && that_present_usergroupId))
        return false;
      if (this.usergroupId != that.usergroupId)
        return false;
    }

    // A string counts as present only when non-null. Two nulls compare equal, a null against a
    // non-null is unequal, and otherwise String.equals decides.
    boolean this_present_mailSbj = true && this.isSetMailSbj();
    boolean that_present_mailSbj = true && that.isSetMailSbj();
    if (this_present_mailSbj || that_present_mailSbj) {
      if (!(this_present_mailSbj && that_present_mailSbj))
        return false;
      if (!this.mailSbj.equals(that.mailSbj))
        return false;
    }

    boolean this_present_mailTxt = true && this.isSetMailTxt();
    boolean that_present_mailTxt = true && that.isSetMailTxt();
    if (this_present_mailTxt || that_present_mailTxt) {
      if (!(this_present_mailTxt && that_present_mailTxt))
        return false;
      if (!this.mailTxt.equals(that.mailTxt))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Mirrors equals by appending a presence flag and then the value for each field. The ints are
    // always marked present, so objects that are equal by equals produce the same hash.
    HashCodeBuilder builder = new HashCodeBuilder();

    boolean present_enterpriseRoutingId = true;
    builder.append(present_enterpriseRoutingId);
    if (present_enterpriseRoutingId)
      builder.append(enterpriseRoutingId);

    boolean present_usergroupId = true;
    builder.append(present_usergroupId);
    if (present_usergroupId)
      builder.append(usergroupId);

    boolean present_mailSbj = true && (isSetMailSbj());
    builder.append(present_mailSbj);
    if (present_mailSbj)
      builder.append(mailSbj);

    boolean present_mailTxt = true && (isSetMailTxt());
    builder.append(present_mailTxt);
    if (present_mailTxt)
      builder.append(mailTxt);

    return builder.toHashCode();
  }

  /**
   * Orders field by field in id order. For each field the set flags are compared first, then the
   * values if set, and the first difference decides the result. For the ints this checks the bits,
   * which equals does not.
   */
  public int compareTo(UsergroupInfoThrift other) {
    if (!getClass().equals(other.getClass())) {
      // An instance of a different runtime class, such as a subclass, is ordered by class name and
      // its fields are never compared.
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    UsergroupInfoThrift typedOther = (UsergroupInfoThrift)other;

    // Boolean ordering puts false before true, so an object with enterpriseRoutingId unset sorts
    // before one where it is set, whatever the values are.
    lastComparison = Boolean.valueOf(isSetEnterpriseRoutingId()).compareTo(typedOther.isSetEnterpriseRoutingId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEnterpriseRoutingId()) {
      // With both set, the plain int values decide, for example 3 against 5 gives a negative
      // result.
      lastComparison = TBaseHelper.compareTo(this.enterpriseRoutingId, typedOther.enterpriseRoutingId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetUsergroupId()).compareTo(typedOther.isSetUsergroupId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUsergroupId()) {
      lastComparison = TBaseHelper.compareTo(this.usergroupId, typedOther.usergroupId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMailSbj()).compareTo(typedOther.isSetMailSbj());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMailSbj()) {
      lastComparison = TBaseHelper.compareTo(this.mailSbj, typedOther.mailSbj);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMailTxt()).compareTo(typedOther.isSetMailTxt());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMailTxt()) {
      lastComparison = TBaseHelper.compareTo(this.mailTxt, typedOther.mailTxt);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    // Unlike the accessors keyed by int, this returns null for an unknown id instead of throwing.
    return _Fields.findByThriftId(fieldId);
  }

  public void read(TProtocol iprot) throws org.apache.thrift.TException {
    TField field;
    // Reads field headers until a STOP. Each field is matched by id and expected type, and a known
    // id with the wrong type or an unknown id is skipped. That way data carrying extra fields
    // still reads.
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      if (field.type == TType.STOP) { 
        break;
      }
      switch (field.id) {
        case 1: // ENTERPRISE_ROUTING_ID
          if (field.type == TType.I32) {
            this.enterpriseRoutingId = iprot.readI32();
            // Setting the bit here is what lets the required-field check after the loop pass for
            // this field.
            setEnterpriseRoutingIdIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // USERGROUP_ID
          if (field.type == TType.I32) {
            this.usergroupId = iprot.readI32();
            setUsergroupIdIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // MAIL_SBJ
          if (field.type == TType.STRING) {
            // Assigning a non-null string is what marks it set, since string fields have no bit.
            this.mailSbj = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // MAIL_TXT
          if (field.type == TType.STRING) {
            this.mailTxt = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          TProtocolUtil.skip(iprot, field.type);
      }
      // Called after every field, including skipped ones, to keep the protocol in step with the
      // stream.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // check for required fields of primitive type, which can't be checked in the validate method
    if (!isSetEnterpriseRoutingId()) {
      throw new TProtocolException("Required field 'enterpriseRoutingId' was not found in serialized data! Struct: " + toString());
    }
    if (!isSetUsergroupId()) {
      throw new TProtocolException("Required field 'usergroupId' was not found in serialized data! Struct: " + toString());
    }
    // Runs after the int checks, so a missing int is reported before a missing string.
    validate();
  }

  public void write(TProtocol oprot) throws org.apache.thrift.TException {
    // Validating before writeStructBegin means a null string throws before any bytes are written
    // for this struct.
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    // Both ints are written without looking at their bits, so an unset int goes out with whatever
    // value it holds.
    oprot.writeFieldBegin(ENTERPRISE_ROUTING_ID_FIELD_DESC);
    oprot.writeI32(this.enterpriseRoutingId);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(USERGROUP_ID_FIELD_DESC);
    oprot.writeI32(this.usergroupId);
    oprot.writeFieldEnd();
    if (this.mailSbj != null) {
      oprot.writeFieldBegin(MAIL_SBJ_FIELD_DESC);
      oprot.writeString(this.mailSbj);
      oprot.writeFieldEnd();
    }
    if (this.mailTxt != null) {
      oprot.writeFieldBegin(MAIL_TXT_FIELD_DESC);
      oprot.writeString(this.mailTxt);
      oprot.writeFieldEnd();
    }
    // The STOP marker ends the field list. read's loop depends on it to terminate.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Prints all four fields in id order, for example UsergroupInfoThrift(enterpriseRoutingId:5,
    // usergroupId:7, mailSbj:null, mailTxt:null). The read and validate exception messages embed
    // this text, so the string contents appear in those messages.
    StringBuilder sb = new StringBuilder("UsergroupInfoThrift(");
    boolean first = true;

    sb.append("enterpriseRoutingId:");
    sb.append(this.enterpriseRoutingId);
    first = false;
    // first is always false by this point, so every field after the first is preceded by a comma.
    if (!first) sb.append(", ");
    sb.append("usergroupId:");
    sb.append(this.usergroupId);
    first = false;
    if (!first) sb.append(", ");
    sb.append("mailSbj:");
    if (this.mailSbj == null) {
      sb.append("null");
    } else {
      sb.append(this.mailSbj);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("mailTxt:");
    if (this.mailTxt == null) {
      sb.append("null");
    } else {
      sb.append(this.mailTxt);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * Checks only the two strings. The ints' presence cannot be seen from their values, so read
   * checks their bits instead, and write does not check them at all.
   */
  public void validate() throws org.apache.thrift.TException {
    // check for required fields
    if (mailSbj == null) {
      throw new TProtocolException("Required field 'mailSbj' was not present! Struct: " + toString());
    }
    if (mailTxt == null) {
      throw new TProtocolException("Required field 'mailTxt' was not present! Struct: " + toString());
    }
  }

}
