/*
 * Holds a provisioning request of seven fields and converts it to and from an Apache Thrift
 * protocol stream. The five string fields count as set when they are non-null. The boolean and int
 * fields keep presence in a two-bit BitSet, because a primitive cannot be null. read fills fields
 * from the stream and then calls validate; write calls validate first and then emits only the set
 * fields, in id order. equals, hashCode and compareTo look at presence before value.
 * enterpriseDomain and multiTenantDomain are required, so both read and write throw when either is
 * null.
 */
package com.braroria.rpc.dm;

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
import org.apache.thrift.TException;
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

@SuppressWarnings("all") public class MultiTenantEnterpriseProvisionRequest implements TBase<MultiTenantEnterpriseProvisionRequest, MultiTenantEnterpriseProvisionRequest._Fields>, Serializable, Cloneable   {
  /**
   * Maps each field to its wire id and name. The ids 1 to 7 must agree with the case labels in
   * read and with the field descriptors at the end of the class, or values will land in the wrong
   * field.
   */
  public enum _Fields implements TFieldIdEnum {
    ENTERPRISE_NAME((short)1, "enterpriseName"),
    ENTERPRISE_DOMAIN((short)2, "enterpriseDomain"),
    ADMIN_EMAIL((short)3, "adminEmail"),
    SERVER_ID((short)4, "serverId"),
    IS_SUPER_ADMIN((short)5, "isSuperAdmin"),
    MULTI_TENANT_DOMAIN((short)6, "multiTenantDomain"),
    MAX_USER_ACTIVATIONS((short)7, "maxUserActivations");
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();
    static {
      // Fills byName once when the class loads, keyed by the wire name. findByName therefore
      // matches exact, case-sensitive names only and returns null for anything else.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }
    /**
     * Find the _Fields constant that matches fieldId
     */
    public static _Fields findByThriftId(int fieldId) {
      // Returns null rather than throwing for an id outside 1 to 7, such as 0 or 8, so fieldForId
      // can report an unknown id without an exception.
      switch(fieldId) {
        case 1: return ENTERPRISE_NAME;
        case 2: return ENTERPRISE_DOMAIN;
        case 3: return ADMIN_EMAIL;
        case 4: return SERVER_ID;
        case 5: return IS_SUPER_ADMIN;
        case 6: return MULTI_TENANT_DOMAIN;
        case 7: return MAX_USER_ACTIVATIONS;
        default: return null;
      }
    }
    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // The int overloads of setFieldValue, getFieldValue and isSet go through here, so an id such
      // as 9 fails with IllegalArgumentException before any field is touched.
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
    public short getThriftFieldId() {
      return _thriftId;
    }
    public String getFieldName() {
      return _fieldName;
    }
  }
  // isset id assignments
  private static final int __ISSUPERADMIN_ISSET_ID = 0;
  private static final int __MAXUSERACTIVATIONS_ISSET_ID = 1;
  /**
   * Presence flags for the two primitive fields: bit 0 for isSuperAdmin and bit 1 for
   * maxUserActivations. A false or 0 held in the field cannot say whether it was assigned, so
   * write, equals, hashCode and compareTo consult these bits instead.
   */
  private BitSet __isset_bit_vector = new BitSet(2);
  public boolean isSuperAdmin;
  public int maxUserActivations;
  public String enterpriseName;
  public String enterpriseDomain;
  public String adminEmail;
  public String serverId;
  public String multiTenantDomain;
  /**
   * Per-field requirement level and wire type, wrapped as unmodifiable and registered with
   * FieldMetaData under this class so it can be looked up by class.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.ENTERPRISE_NAME, new FieldMetaData("enterpriseName", TFieldRequirementType.OPTIONAL,
        new FieldValueMetaData(TType.STRING)));
    // enterpriseDomain and multiTenantDomain are the only REQUIRED entries, and they match the two
    // null checks in validate; changing one without the other makes the metadata disagree with
    // what read and write enforce.
    tmpMap.put(_Fields.ENTERPRISE_DOMAIN, new FieldMetaData("enterpriseDomain", TFieldRequirementType.REQUIRED,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.ADMIN_EMAIL, new FieldMetaData("adminEmail", TFieldRequirementType.OPTIONAL,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SERVER_ID, new FieldMetaData("serverId", TFieldRequirementType.OPTIONAL,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.IS_SUPER_ADMIN, new FieldMetaData("isSuperAdmin", TFieldRequirementType.OPTIONAL,
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.MULTI_TENANT_DOMAIN, new FieldMetaData("multiTenantDomain", TFieldRequirementType.REQUIRED,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.MAX_USER_ACTIVATIONS, new FieldMetaData("maxUserActivations", TFieldRequirementType.OPTIONAL,
        new FieldValueMetaData(TType.I32)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(MultiTenantEnterpriseProvisionRequest.class, metaDataMap);
  }

  /**
   * Assigns the primitive defaults but leaves both presence bits clear, so a fresh instance
   * reports isSuperAdmin and maxUserActivations as unset and write omits them.
   */
  public MultiTenantEnterpriseProvisionRequest() {
    this.isSuperAdmin = false;

    this.maxUserActivations = 0;

  }

  /**
   * Takes the two required fields without checking them; a null here is caught only later, when
   * validate runs inside read or write.
   */
  public MultiTenantEnterpriseProvisionRequest(
    String enterpriseDomain,
    String multiTenantDomain)
  {
    this();
    this.enterpriseDomain = enterpriseDomain;
    this.multiTenantDomain = multiTenantDomain;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public MultiTenantEnterpriseProvisionRequest(MultiTenantEnterpriseProvisionRequest other) {
    // Copies the presence bits first so the copy reports the same set fields as the source.
    // Strings are immutable, so sharing their references gives a full copy.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    if (other.isSetEnterpriseName()) {
      this.enterpriseName = other.enterpriseName;
    }
    if (other.isSetEnterpriseDomain()) {
      this.enterpriseDomain = other.enterpriseDomain;
    }
    if (other.isSetAdminEmail()) {
      this.adminEmail = other.adminEmail;
    }
    if (other.isSetServerId()) {
      this.serverId = other.serverId;
    }
    // Copied whether or not the field is set; an unset primitive keeps whatever value it held, and
    // presence still comes from the copied bits.
    this.isSuperAdmin = other.isSuperAdmin;
    if (other.isSetMultiTenantDomain()) {
      this.multiTenantDomain = other.multiTenantDomain;
    }
    this.maxUserActivations = other.maxUserActivations;
  }

  public MultiTenantEnterpriseProvisionRequest deepCopy() {
    return new MultiTenantEnterpriseProvisionRequest(this);
  }

  @Deprecated
  public MultiTenantEnterpriseProvisionRequest clone() {
    return new MultiTenantEnterpriseProvisionRequest(this);
  }

  /**
   * Returns every field to its default and unsets it. The primitive bits must be cleared
   * explicitly here, unlike in the constructor, because they may have been set. After this the two
   * required fields are null, so write throws until both are assigned again.
   */
  public void clear() {
    this.enterpriseName = null;
    this.enterpriseDomain = null;
    this.adminEmail = null;
    this.serverId = null;
    setIsSuperAdminIsSet(false);
    this.isSuperAdmin = false;

    this.multiTenantDomain = null;
    setMaxUserActivationsIsSet(false);
    this.maxUserActivations = 0;

  }

  public String getEnterpriseName() {
    return this.enterpriseName;
  }

  /**
   * Returns this so setters can be chained; passing null is the same as unsetEnterpriseName.
   */
  public MultiTenantEnterpriseProvisionRequest setEnterpriseName(String enterpriseName) {
    this.enterpriseName = enterpriseName;
    return this;
  }

  public void unsetEnterpriseName() {
    this.enterpriseName = null;
  }

  /** Returns true if field enterpriseName is set (has been asigned a value) and false otherwise */
  public boolean isSetEnterpriseName() {
    return this.enterpriseName != null;
  }

  /**
   * Only false has an effect. For a string field presence means non-null, so true cannot mark a
   * null field as set.
   */
  public void setEnterpriseNameIsSet(boolean value) {
    if (!value) {
      this.enterpriseName = null;
    }
  }

  public String getEnterpriseDomain() {
    return this.enterpriseDomain;
  }

  public MultiTenantEnterpriseProvisionRequest setEnterpriseDomain(String enterpriseDomain) {
    this.enterpriseDomain = enterpriseDomain;
    return this;
  }

  public void unsetEnterpriseDomain() {
    this.enterpriseDomain = null;
  }

  /** Returns true if field enterpriseDomain is set (has been asigned a value) and false otherwise */
  public boolean isSetEnterpriseDomain() {
    return this.enterpriseDomain != null;
  }

  public void setEnterpriseDomainIsSet(boolean value) {
    if (!value) {
      this.enterpriseDomain = null;
    }
  }

  public String getAdminEmail() {
    return this.adminEmail;
  }

  public MultiTenantEnterpriseProvisionRequest setAdminEmail(String adminEmail) {
    this.adminEmail = adminEmail;
    return this;
  }

  public void unsetAdminEmail() {
    this.adminEmail = null;
  }

  /** Returns true if field adminEmail is set (has been asigned a value) and false otherwise */
  public boolean isSetAdminEmail() {
    return this.adminEmail != null;
  }

  public void setAdminEmailIsSet(boolean value) {
    if (!value) {
      this.adminEmail = null;
    }
  }

  public String getServerId() {
    return this.serverId;
  }

  public MultiTenantEnterpriseProvisionRequest setServerId(String serverId) {
    this.serverId = serverId;
    return this;
  }

  public void unsetServerId() {
    this.serverId = null;
  }

  /** Returns true if field serverId is set (has been asigned a value) and false otherwise */
  public boolean isSetServerId() {
    return this.serverId != null;
  }

  public void setServerIdIsSet(boolean value) {
    if (!value) {
      this.serverId = null;
    }
  }

  public boolean isIsSuperAdmin() {
    return this.isSuperAdmin;
  }

  /**
   * Sets the value and the presence bit together. Assigning the public field directly leaves the
   * bit clear, so write and equals would treat the field as absent.
   */
  public MultiTenantEnterpriseProvisionRequest setIsSuperAdmin(boolean isSuperAdmin) {
    this.isSuperAdmin = isSuperAdmin;
    setIsSuperAdminIsSet(true);
    return this;
  }

  /**
   * Clears only the presence bit; the field keeps its old value, so isIsSuperAdmin still returns
   * it.
   */
  public void unsetIsSuperAdmin() {
    __isset_bit_vector.clear(__ISSUPERADMIN_ISSET_ID);
  }

  /** Returns true if field isSuperAdmin is set (has been asigned a value) and false otherwise */
  public boolean isSetIsSuperAdmin() {
    return __isset_bit_vector.get(__ISSUPERADMIN_ISSET_ID);
  }

  public void setIsSuperAdminIsSet(boolean value) {
    __isset_bit_vector.set(__ISSUPERADMIN_ISSET_ID, value);
  }

  public String getMultiTenantDomain() {
    return this.multiTenantDomain;
  }

  public MultiTenantEnterpriseProvisionRequest setMultiTenantDomain(String multiTenantDomain) {
    this.multiTenantDomain = multiTenantDomain;
    return this;
  }

  public void unsetMultiTenantDomain() {
    this.multiTenantDomain = null;
  }

  /** Returns true if field multiTenantDomain is set (has been asigned a value) and false otherwise */
  public boolean isSetMultiTenantDomain() {
    return this.multiTenantDomain != null;
  }

  public void setMultiTenantDomainIsSet(boolean value) {
    if (!value) {
      this.multiTenantDomain = null;
    }
  }

  public int getMaxUserActivations() {
    return this.maxUserActivations;
  }

  /**
   * Like setIsSuperAdmin, this marks the field present, so even setting 0 makes write send it.
   */
  public MultiTenantEnterpriseProvisionRequest setMaxUserActivations(int maxUserActivations) {
    this.maxUserActivations = maxUserActivations;
    setMaxUserActivationsIsSet(true);
    return this;
  }

  /**
   * Clears only the bit; getMaxUserActivations keeps returning the last value.
   */
  public void unsetMaxUserActivations() {
    __isset_bit_vector.clear(__MAXUSERACTIVATIONS_ISSET_ID);
  }

  /** Returns true if field maxUserActivations is set (has been asigned a value) and false otherwise */
  public boolean isSetMaxUserActivations() {
    return __isset_bit_vector.get(__MAXUSERACTIVATIONS_ISSET_ID);
  }

  public void setMaxUserActivationsIsSet(boolean value) {
    __isset_bit_vector.set(__MAXUSERACTIVATIONS_ISSET_ID, value);
  }

  /**
   * A null value unsets the field. Otherwise the value is cast to the field's type, so a wrong
   * type throws ClassCastException, and a Boolean or Integer is unboxed into the primitive
   * setters, which also set the presence bit.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case ENTERPRISE_NAME:
      if (value == null) {
        unsetEnterpriseName();
      } else {
        setEnterpriseName((String)value);
      }
      break;

    case ENTERPRISE_DOMAIN:
      if (value == null) {
        unsetEnterpriseDomain();
      } else {
        setEnterpriseDomain((String)value);
      }
      break;

    case ADMIN_EMAIL:
      if (value == null) {
        unsetAdminEmail();
      } else {
        setAdminEmail((String)value);
      }
      break;

    case SERVER_ID:
      if (value == null) {
        unsetServerId();
      } else {
        setServerId((String)value);
      }
      break;

    case IS_SUPER_ADMIN:
      if (value == null) {
        unsetIsSuperAdmin();
      } else {
        setIsSuperAdmin((Boolean)value);
      }
      break;

    case MULTI_TENANT_DOMAIN:
      if (value == null) {
        unsetMultiTenantDomain();
      } else {
        setMultiTenantDomain((String)value);
      }
      break;

    case MAX_USER_ACTIVATIONS:
      if (value == null) {
        unsetMaxUserActivations();
      } else {
        setMaxUserActivations((Integer)value);
      }
      break;

    }
  }


  /**
   * Resolves the id through findByThriftIdOrThrow, so an unknown id throws instead of being
   * ignored.
   */
  public void setFieldValue(int fieldID, Object value) {
    setFieldValue(_Fields.findByThriftIdOrThrow(fieldID), value);
  }

  /**
   * Returns the current value whether or not the field is set. An unset primitive therefore comes
   * back boxed as its current value, for example false, not as null.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case ENTERPRISE_NAME:
      return getEnterpriseName();

    case ENTERPRISE_DOMAIN:
      return getEnterpriseDomain();

    case ADMIN_EMAIL:
      return getAdminEmail();

    case SERVER_ID:
      return getServerId();

    case IS_SUPER_ADMIN:
      return new Boolean(isIsSuperAdmin());

    case MULTI_TENANT_DOMAIN:
      return getMultiTenantDomain();

    case MAX_USER_ACTIVATIONS:
      return new Integer(getMaxUserActivations());

    }
    // Each of the seven constants returns above, so this is reached only if a constant is added
    // without a matching case.
    throw new IllegalStateException();
  }

  public Object getFieldValue(int fieldId) {
    return getFieldValue(_Fields.findByThriftIdOrThrow(fieldId));
  }

  /** Returns true if field corresponding to fieldID is set (has been asigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    switch (field) {
    case ENTERPRISE_NAME:
      return isSetEnterpriseName();
    case ENTERPRISE_DOMAIN:
      return isSetEnterpriseDomain();
    case ADMIN_EMAIL:
      return isSetAdminEmail();
    case SERVER_ID:
      return isSetServerId();
    case IS_SUPER_ADMIN:
      return isSetIsSuperAdmin();
    case MULTI_TENANT_DOMAIN:
      return isSetMultiTenantDomain();
    case MAX_USER_ACTIVATIONS:
      return isSetMaxUserActivations();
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
    if (that instanceof MultiTenantEnterpriseProvisionRequest)
      return this.equals((MultiTenantEnterpriseProvisionRequest)that);
    return false;
  }

  /**
   * Two fields match when both are unset, or when both are set with equal values; presence on one
   * side only makes the objects unequal. For example, a request with maxUserActivations set to 0
   * and one where it is unset differ, even though both fields hold 0.
   */
  public boolean equals(MultiTenantEnterpriseProvisionRequest that) {
    if (that == null)
      return false;

    boolean this_present_enterpriseName = true && this.isSetEnterpriseName();
    boolean that_present_enterpriseName = true && that.isSetEnterpriseName();
    if (this_present_enterpriseName || that_present_enterpriseName) {
      if (!(this_present_enterpriseName && that_present_enterpriseName))
        return false;
      if (!this.enterpriseName.equals(that.enterpriseName))
        return false;
    }

    boolean this_present_enterpriseDomain = true && this.isSetEnterpriseDomain();
    boolean that_present_enterpriseDomain = true && that.isSetEnterpriseDomain();
    if (this_present_enterpriseDomain || that_present_enterpriseDomain) {
      if (!(this_present_enterpriseDomain && that_present_enterpriseDomain))
        return false;
      if (!this.enterpriseDomain.equals(that.enterpriseDomain))
        return false;
    }

    boolean this_present_adminEmail = true && this.isSetAdminEmail();
    boolean that_present_adminEmail = true && that.isSetAdminEmail();
    if (this_present_adminEmail || that_present_adminEmail) {
      if (!(this_present_adminEmail && that_present_adminEmail))
        return false;
      if (!this.adminEmail.equals(that.adminEmail))
        return false;
    }

    boolean this_present_serverId = true && this.isSetServerId();
    boolean that_present_serverId = true && that.isSetServerId();
    if (this_present_serverId || that_present_serverId) {
      if (!(this_present_serverId && that_present_serverId))
        return false;
      if (!this.serverId.equals(that.serverId))
        return false;
    }

    boolean this_present_isSuperAdmin = true && this.isSetIsSuperAdmin();
    boolean that_present_isSuperAdmin = true && that.isSetIsSuperAdmin();
    if (this_present_isSuperAdmin || that_present_isSuperAdmin) {
      if (!(this_present_isSuperAdmin && that_present_isSuperAdmin))
        return false;
      if (this.isSuperAdmin != that.isSuperAdmin)
        return false;
    }

    boolean this_present_multiTenantDomain = true && this.isSetMultiTenantDomain();
    boolean that_present_multiTenantDomain = true && that.isSetMultiTenantDomain();
    if (this_present_multiTenantDomain || that_present_multiTenantDomain) {
      if (!(this_present_multiTenantDomain && that_present_multiTenantDomain))
        return false;
      if (!this.multiTenantDomain.equals(that.multiTenantDomain))
        return false;
    }

    boolean this_present_maxUserActivations = true && this.isSetMaxUserActivations();
    boolean that_present_maxUserActivations = true && that.isSetMaxUserActivations();
    if (this_present_maxUserActivations || that_present_maxUserActivations) {
      if (!(this_present_maxUserActivations && that_present_maxUserActivations))
        return false;
      if (this.maxUserActivations != that.maxUserActivations)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Appends each field's presence flag before its value, mirroring equals. Objects that are
    // equal share presence and values, so they hash alike, while set-to-default and unset hash
    // apart.
    HashCodeBuilder builder = new HashCodeBuilder();

    boolean present_enterpriseName = true && (isSetEnterpriseName());
    builder.append(present_enterpriseName);
    if (present_enterpriseName)
      builder.append(enterpriseName);

    boolean present_enterpriseDomain = true && (isSetEnterpriseDomain());
    builder.append(present_enterpriseDomain);
    if (present_enterpriseDomain)
      builder.append(enterpriseDomain);

    boolean present_adminEmail = true && (isSetAdminEmail());
    builder.append(present_adminEmail);
    if (present_adminEmail)
      builder.append(adminEmail);

    boolean present_serverId = true && (isSetServerId());
    builder.append(present_serverId);
    if (present_serverId)
      builder.append(serverId);

    boolean present_isSuperAdmin = true && (isSetIsSuperAdmin());
    builder.append(present_isSuperAdmin);
    if (present_isSuperAdmin)
      builder.append(isSuperAdmin);

    boolean present_multiTenantDomain = true && (isSetMultiTenantDomain());
    builder.append(present_multiTenantDomain);
    if (present_multiTenantDomain)
      builder.append(multiTenantDomain);

    boolean present_maxUserActivations = true && (isSetMaxUserActivations());
    builder.append(present_maxUserActivations);
    if (present_maxUserActivations)
      builder.append(maxUserActivations);

    return builder.toHashCode();
  }

  /**
   * Objects of different classes are ordered by class name. Otherwise fields are compared in id
   * order, and the first difference decides. For each field presence is compared first, with unset
   * before set: a request without enterpriseName against one with it gives false.compareTo(true),
   * which is negative. Only when both are set are the values compared.
   */
  public int compareTo(MultiTenantEnterpriseProvisionRequest other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    MultiTenantEnterpriseProvisionRequest typedOther = (MultiTenantEnterpriseProvisionRequest)other;

    lastComparison = Boolean.valueOf(isSetEnterpriseName()).compareTo(typedOther.isSetEnterpriseName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEnterpriseName()) {
      lastComparison = TBaseHelper.compareTo(this.enterpriseName, typedOther.enterpriseName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetEnterpriseDomain()).compareTo(typedOther.isSetEnterpriseDomain());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEnterpriseDomain()) {
      lastComparison = TBaseHelper.compareTo(this.enterpriseDomain, typedOther.enterpriseDomain);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAdminEmail()).compareTo(typedOther.isSetAdminEmail());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAdminEmail()) {
      lastComparison = TBaseHelper.compareTo(this.adminEmail, typedOther.adminEmail);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetServerId()).compareTo(typedOther.isSetServerId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetServerId()) {
      lastComparison = TBaseHelper.compareTo(this.serverId, typedOther.serverId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIsSuperAdmin()).compareTo(typedOther.isSetIsSuperAdmin());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIsSuperAdmin()) {
      lastComparison = TBaseHelper.compareTo(this.isSuperAdmin, typedOther.isSuperAdmin);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMultiTenantDomain()).compareTo(typedOther.isSetMultiTenantDomain());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMultiTenantDomain()) {
      lastComparison = TBaseHelper.compareTo(this.multiTenantDomain, typedOther.multiTenantDomain);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMaxUserActivations()).compareTo(typedOther.isSetMaxUserActivations());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMaxUserActivations()) {
      lastComparison = TBaseHelper.compareTo(this.maxUserActivations, typedOther.maxUserActivations);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Returns null for an unknown id, through findByThriftId.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Reads fields until the STOP marker. An id outside 1 to 7, or a known id with an unexpected
   * wire type, is skipped with TProtocolUtil.skip, so the stream stays aligned for the next field.
   * Fields missing from the stream keep their current values, because nothing is cleared before
   * reading.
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
      switch (field.id) {
        case 1: // ENTERPRISE_NAME
          if (field.type == TType.STRING) {
            this.enterpriseName = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // ENTERPRISE_DOMAIN
          if (field.type == TType.STRING) {
            this.enterpriseDomain = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // ADMIN_EMAIL
          if (field.type == TType.STRING) {
            this.adminEmail = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // SERVER_ID
          if (field.type == TType.STRING) {
            this.serverId = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // IS_SUPER_ADMIN
          // The type check guards the read. A field 5 sent as another type is skipped, leaving the
          // presence bit clear.
          if (field.type == TType.BOOL) {
            this.isSuperAdmin = iprot.readBool();
            // Marks the field present; without this, a received value would be dropped by a later
            // write and would be ignored by equals.
            setIsSuperAdminIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // MULTI_TENANT_DOMAIN
          if (field.type == TType.STRING) {
            this.multiTenantDomain = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // MAX_USER_ACTIVATIONS
          if (field.type == TType.I32) {
            this.maxUserActivations = iprot.readI32();
            setMaxUserActivationsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          TProtocolUtil.skip(iprot, field.type);
      }
      // Called after every field, including skipped ones, to pair with readFieldBegin.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // Runs after the whole struct is consumed, so a stream lacking enterpriseDomain or
    // multiTenantDomain throws TProtocolException only after its bytes have been read.
    validate();
  }

  public void write(TProtocol oprot) throws TException {
    // Validates before writing anything, so an invalid struct throws without emitting a partial
    // struct.
    validate();

    // Fields go out in id order. Optional strings are written only when non-null, the primitives
    // only when their presence bit is set, and the two required strings are non-null by this point
    // because validate passed.
    oprot.writeStructBegin(STRUCT_DESC);
    if (this.enterpriseName != null) {
      if (isSetEnterpriseName()) {
        oprot.writeFieldBegin(ENTERPRISE_NAME_FIELD_DESC);
        oprot.writeString(this.enterpriseName);
        oprot.writeFieldEnd();
      }
    }
    if (this.enterpriseDomain != null) {
      oprot.writeFieldBegin(ENTERPRISE_DOMAIN_FIELD_DESC);
      oprot.writeString(this.enterpriseDomain);
      oprot.writeFieldEnd();
    }
    if (this.adminEmail != null) {
      if (isSetAdminEmail()) {
        oprot.writeFieldBegin(ADMIN_EMAIL_FIELD_DESC);
        oprot.writeString(this.adminEmail);
        oprot.writeFieldEnd();
      }
    }
    if (this.serverId != null) {
      if (isSetServerId()) {
        oprot.writeFieldBegin(SERVER_ID_FIELD_DESC);
        oprot.writeString(this.serverId);
        oprot.writeFieldEnd();
      }
    }
    if (isSetIsSuperAdmin()) {
      oprot.writeFieldBegin(IS_SUPER_ADMIN_FIELD_DESC);
      oprot.writeBool(this.isSuperAdmin);
      oprot.writeFieldEnd();
    }
    if (this.multiTenantDomain != null) {
      oprot.writeFieldBegin(MULTI_TENANT_DOMAIN_FIELD_DESC);
      oprot.writeString(this.multiTenantDomain);
      oprot.writeFieldEnd();
    }
    if (isSetMaxUserActivations()) {
      oprot.writeFieldBegin(MAX_USER_ACTIVATIONS_FIELD_DESC);
      oprot.writeI32(this.maxUserActivations);
      oprot.writeFieldEnd();
    }
    // Emits the STOP marker that ends the field loop in read.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Optional fields appear only when set, while the two required fields always appear, printed
    // as null when missing; validate relies on this to show them in its messages. With only the
    // required fields set to a and b, the result is
    // MultiTenantEnterpriseProvisionRequest(enterpriseDomain:a, multiTenantDomain:b).
    StringBuilder sb = new StringBuilder("MultiTenantEnterpriseProvisionRequest(");
    boolean first = true;

    if (isSetEnterpriseName()) {
      sb.append("enterpriseName:");
      if (this.enterpriseName == null) {
        sb.append("null");
      } else {
        sb.append(this.enterpriseName);
      }
      first = false;
    }
    // first is still true only when enterpriseName was skipped, which prevents a leading comma
    // before enterpriseDomain.
    if (!first) sb.append(", ");
    sb.append("enterpriseDomain:");
    if (this.enterpriseDomain == null) {
      sb.append("null");
    } else {
      sb.append(this.enterpriseDomain);
    }
    first = false;
    if (isSetAdminEmail()) {
      if (!first) sb.append(", ");
      sb.append("adminEmail:");
      if (this.adminEmail == null) {
        sb.append("null");
      } else {
        sb.append(this.adminEmail);
      }
      first = false;
    }
    if (isSetServerId()) {
      if (!first) sb.append(", ");
      sb.append("serverId:");
      if (this.serverId == null) {
        sb.append("null");
      } else {
        sb.append(this.serverId);
      }
      first = false;
    }
    if (isSetIsSuperAdmin()) {
      if (!first) sb.append(", ");
      sb.append("isSuperAdmin:");
      sb.append(this.isSuperAdmin);
      first = false;
    }
    // first is always false here because enterpriseDomain was appended unconditionally, so the
    // separator is always written.
    if (!first) sb.append(", ");
    sb.append("multiTenantDomain:");
    if (this.multiTenantDomain == null) {
      sb.append("null");
    } else {
      sb.append(this.multiTenantDomain);
    }
    first = false;
    if (isSetMaxUserActivations()) {
      if (!first) sb.append(", ");
      sb.append("maxUserActivations:");
      sb.append(this.maxUserActivations);
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Checks only the two required strings; optional fields and the primitive presence bits are not
   * examined. Both read and write call this, so a missing required field fails in either
   * direction.
   */
  public void validate() throws TException {
    // check for required fields
    if (enterpriseDomain == null) {
      throw new TProtocolException("Required field 'enterpriseDomain' was not present! Struct: " + toString());
    }
    if (multiTenantDomain == null) {
      throw new TProtocolException("Required field 'multiTenantDomain' was not present! Struct: " + toString());
    }
  }

  /**
   * Name, wire type and id for each field as written by write; each id must match the
   * corresponding _Fields constant and read's case label, or the receiving side will skip or
   * misassign the field.
   */
  private static final TStruct STRUCT_DESC = new TStruct("MultiTenantEnterpriseProvisionRequest");
  private static final TField ENTERPRISE_NAME_FIELD_DESC = new TField("enterpriseName", TType.STRING, (short)1);
  private static final TField ENTERPRISE_DOMAIN_FIELD_DESC = new TField("enterpriseDomain", TType.STRING, (short)2);
  private static final TField ADMIN_EMAIL_FIELD_DESC = new TField("adminEmail", TType.STRING, (short)3);
  private static final TField SERVER_ID_FIELD_DESC = new TField("serverId", TType.STRING, (short)4);
  private static final TField IS_SUPER_ADMIN_FIELD_DESC = new TField("isSuperAdmin", TType.BOOL, (short)5);
  private static final TField MULTI_TENANT_DOMAIN_FIELD_DESC = new TField("multiTenantDomain", TType.STRING, (short)6);
  private static final TField MAX_USER_ACTIVATIONS_FIELD_DESC = new TField("maxUserActivations", TType.I32, (short)7);

}
