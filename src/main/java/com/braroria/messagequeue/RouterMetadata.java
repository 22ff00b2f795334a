/*
 * Holds router metadata as a Thrift struct with two optional fields, an integer version (field id
 * 1) and a list of PacketAddress structs (field id 2), and encodes or decodes it through any
 * TProtocol. Whether version counts as present is tracked in a one-bit BitSet, while arpTargets
 * counts as present exactly when the list is non-null. equals, hashCode, compareTo, toString and
 * write all check presence first, so an unset field is skipped or ordered first rather than
 * compared by value. The nested _Fields enum maps field ids and wire names to the generic
 * accessors.
 */
package com.braroria.messagequeue;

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
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.ListMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

public class RouterMetadata implements TBase<RouterMetadata, RouterMetadata._Fields>, Serializable, Cloneable {
    private static final TStruct STRUCT_DESC = new TStruct("RouterMetadata");

    /**
     * The byte codes are Thrift wire types, 8 for a 32-bit integer and 15 for a list; the shorts
     * are the field ids that read switches on.
     */
    private static final TField VERSION_FIELD_DESC = new TField("version", (byte)8, (short)1);
    private static final TField ARP_TARGETS_FIELD_DESC = new TField("arpTargets", (byte)15, (short)2);

    /**
     * Public and directly writable, but assigning it here does not set its presence bit, so write
     * would still omit it.
     */
    public int version;
    public List<PacketAddress> arpTargets;

    public RouterMetadata() {
        // version starts at 1 but its presence bit stays clear, so a freshly built instance writes
        // no version field until setVersion or read marks it.
        this.version = 1;

    }

    public RouterMetadata(RouterMetadata other) {
        // Presence bits are copied first so an unset version stays unset in the copy even though
        // its value is copied as well.
        this.__isset_bit_vector.clear();
        this.__isset_bit_vector.or(other.__isset_bit_vector);
        this.version = other.version;
        if (other.isSetArpTargets()) {
            // Builds a new PacketAddress per element rather than putting the other instance's
            // element objects into this list.
            List<PacketAddress> __this__arpTargets = new ArrayList();
            Iterator otherIterator = other.arpTargets.iterator();

            while(otherIterator.hasNext()) {
                PacketAddress other_element = (PacketAddress)otherIterator.next();
                __this__arpTargets.add(new PacketAddress(other_element));
            }

            this.arpTargets = __this__arpTargets;
        }

    }

    public RouterMetadata deepCopy() {
        return new RouterMetadata(this);
    }

    @Deprecated
    public RouterMetadata clone() {
        return new RouterMetadata(this);
    }

    public void clear() {
        this.version = 1;
        this.arpTargets = null;
    }

    public int getVersion() {
        return this.version;
    }

    /**
     * Returns this so calls can be chained, for example new
     * RouterMetadata().setVersion(2).setArpTargets(list).
     */
    public RouterMetadata setVersion(int version) {
        this.version = version;
        this.setVersionIsSet(true);
        return this;
    }

    public void unsetVersion() {
        this.__isset_bit_vector.clear(0);
    }

    public boolean isSetVersion() {
        return this.__isset_bit_vector.get(0);
    }

    public void setVersionIsSet(boolean value) {
        // Bit 0 is the slot named by __VERSION_ISSET_ID.
        this.__isset_bit_vector.set(0, value);
    }

    public int getArpTargetsSize() {
        return this.arpTargets == null?0:this.arpTargets.size();
    }

    public Iterator<PacketAddress> getArpTargetsIterator() {
        // Returns null rather than an empty iterator when no list is held, so callers must check
        // before iterating.
        return this.arpTargets == null?null:this.arpTargets.iterator();
    }

    public void addToArpTargets(PacketAddress elem) {
        // Creates the list on first use, which also makes arpTargets count as set.
        if(this.arpTargets == null) {
            this.arpTargets = new ArrayList();
        }

        this.arpTargets.add(elem);
    }

    public List<PacketAddress> getArpTargets() {
        return this.arpTargets;
    }

    public RouterMetadata setArpTargets(List<PacketAddress> arpTargets) {
        // Stores the caller's list itself; passing null has the same effect as unsetArpTargets.
        this.arpTargets = arpTargets;
        return this;
    }

    public void unsetArpTargets() {
        this.arpTargets = null;
    }

    public boolean isSetArpTargets() {
        return this.arpTargets != null;
    }

    public void setArpTargetsIsSet(boolean value) {
        // Only false has an effect; true cannot mark a null list as set, because presence is
        // derived from the list being non-null.
        if(!value) {
            this.arpTargets = null;
        }

    }

    /**
     * The value must be an Integer for VERSION and a List for ARP_TARGETS or the cast throws
     * ClassCastException; null unsets the field.
     */
    public void setFieldValue(RouterMetadata._Fields field, Object value) {
        switch(field) {
            case VERSION:
                if(value == null) {
                    this.unsetVersion();
                } else {
                    this.setVersion(((Integer)value).intValue());
                }
                break;
            case ARP_TARGETS:
                if(value == null) {
                    this.unsetArpTargets();
                } else {
                    this.setArpTargets((List)value);
                }
        }

    }

    public void setFieldValue(int fieldID, Object value) {
        // Ids other than 1 and 2 make findByThriftIdOrThrow throw IllegalArgumentException.
        this.setFieldValue(RouterMetadata._Fields.findByThriftIdOrThrow(fieldID), value);
    }

    public Object getFieldValue(RouterMetadata._Fields field) {
        switch(field) {
            case VERSION:
                // Returns the stored value even when version is unset, for example 1 on a new
                // instance.
                return new Integer(this.getVersion());
            case ARP_TARGETS:
                return this.getArpTargets();
            default:
                throw new IllegalStateException();
        }
    }

    public Object getFieldValue(int fieldId) {
        return this.getFieldValue(RouterMetadata._Fields.findByThriftIdOrThrow(fieldId));
    }

    public boolean isSet(RouterMetadata._Fields field) {
        switch(field) {
            case VERSION:
                return this.isSetVersion();
            case ARP_TARGETS:
                return this.isSetArpTargets();
            default:
                throw new IllegalStateException();
        }
    }

    public boolean isSet(int fieldID) {
        return this.isSet(RouterMetadata._Fields.findByThriftIdOrThrow(fieldID));
    }

    public boolean equals(Object that) {
        return that == null?false:(that instanceof RouterMetadata?this.equals((RouterMetadata)that):false);
    }

    public boolean equals(RouterMetadata that) {
        if(that == null) {
            return false;
        } else {
            boolean this_present_version = this.isSetVersion();
            boolean that_present_version = that.isSetVersion();
            // Fields match when both are unset, or both are set with equal values; so a set
            // version of 1 does not equal an unset version of 1.
            if(!(!this_present_version && !that_present_version || this_present_version && that_present_version && this.version == that.version)) {
                return false;
            } else {
                boolean this_present_arpTargets = this.isSetArpTargets();
                boolean that_present_arpTargets = that.isSetArpTargets();
                return !this_present_arpTargets && !that_present_arpTargets || this_present_arpTargets && that_present_arpTargets && this.arpTargets.equals(that.arpTargets);
            }
        }
    }

    /**
     * Mixes in each presence flag before the value, so hashes follow the same presence rules as
     * equals.
     */
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        boolean present_version = this.isSetVersion();
        builder.append(present_version);
        if(present_version) {
            builder.append(this.version);
        }

        boolean present_arpTargets = this.isSetArpTargets();
        builder.append(present_arpTargets);
        if(present_arpTargets) {
            builder.append(this.arpTargets);
        }

        return builder.toHashCode();
    }

    /**
     * Orders by presence first, where unset sorts before set because false compares below true,
     * then by value; for example, with versions equal, an instance without arpTargets sorts before
     * one holding an empty list.
     */
    public int compareTo(RouterMetadata other) {
        if(!this.getClass().equals(other.getClass())) {
            return this.getClass().getName().compareTo(other.getClass().getName());
        } else {
            RouterMetadata typedOther = other;
            int lastComparison = Boolean.valueOf(this.isSetVersion()).compareTo(Boolean.valueOf(typedOther.isSetVersion()));
            if(lastComparison != 0) {
                return lastComparison;
            } else {
                if(this.isSetVersion()) {
                    lastComparison = TBaseHelper.compareTo(this.version, typedOther.version);
                    if(lastComparison != 0) {
                        return lastComparison;
                    }
                }

                lastComparison = Boolean.valueOf(this.isSetArpTargets()).compareTo(Boolean.valueOf(typedOther.isSetArpTargets()));
                if(lastComparison != 0) {
                    return lastComparison;
                } else {
                    if(this.isSetArpTargets()) {
                        lastComparison = TBaseHelper.compareTo(this.arpTargets, typedOther.arpTargets);
                        if(lastComparison != 0) {
                            return lastComparison;
                        }
                    }

                    return 0;
                }
            }
        }
    }

    public _Fields fieldForId(int fieldId) {
        return _Fields.findByThriftId(fieldId);
    }

    public void read(TProtocol iprot) throws TException {
        // Reads fields in whatever order they arrive until the stop marker, wire type 0, then runs
        // validate.
        iprot.readStructBegin();

        while(true) {
            TField field = iprot.readFieldBegin();
            if(field.type == 0) {
                iprot.readStructEnd();
                this.validate();
                return;
            }

            TList _list8;
            switch(field.id) {
                case 1:
                    // A known id arriving with an unexpected wire type is skipped rather than
                    // rejected, leaving that field as it was.
                    if(field.type == 8) {
                        this.version = iprot.readI32();
                        this.setVersionIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if(field.type == 15) {
                        _list8 = iprot.readListBegin();
                        // A negative element count from the wire is rejected before any list is
                        // allocated.
                        if(_list8.size < 0) {
                            throw new TProtocolException(TProtocolException.NEGATIVE_SIZE, "Negative length: " + _list8.size);
                        }
                        // Any list already held is replaced, not appended to.
                        this.arpTargets = new ArrayList();

                        for(int _i9 = 0; _i9 < _list8.size; ++_i9) {
                            PacketAddress _elem10 = new PacketAddress();
                            _elem10.read(iprot);
                            this.arpTargets.add(_elem10);
                        }

                        iprot.readListEnd();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    // Unknown field ids are skipped, so a struct carrying extra fields still
                    // decodes.
                    TProtocolUtil.skip(iprot, field.type);
            }

            iprot.readFieldEnd();
        }
    }

    public void write(TProtocol oprot) throws TException {
        // validate has an empty body, so nothing is checked before writing.
        this.validate();
        oprot.writeStructBegin(STRUCT_DESC);
        if(this.isSetVersion()) {
            oprot.writeFieldBegin(VERSION_FIELD_DESC);
            oprot.writeI32(this.version);
            oprot.writeFieldEnd();
        }

        if(this.arpTargets != null && this.isSetArpTargets()) {
            oprot.writeFieldBegin(ARP_TARGETS_FIELD_DESC);
            // The list header records element type 12, a struct, and the current size; three
            // addresses, for example, give a header of size 3 followed by three PacketAddress
            // structs.
            oprot.writeListBegin(new TList((byte)12, this.arpTargets.size()));
            Iterator targetIterator = this.arpTargets.iterator();

            while(targetIterator.hasNext()) {
                PacketAddress _iter11 = (PacketAddress)targetIterator.next();
                _iter11.write(oprot);
            }

            oprot.writeListEnd();
            oprot.writeFieldEnd();
        }

        // This stop marker is what ends the field loop in read.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    public String toString() {
        // Unset fields are left out: a new instance prints RouterMetadata() and one with only
        // version 2 set prints RouterMetadata(version:2).
        StringBuilder sb = new StringBuilder("RouterMetadata(");
        boolean first = true;
        if(this.isSetVersion()) {
            sb.append("version:");
            sb.append(this.version);
            first = false;
        }

        if(this.isSetArpTargets()) {
            if(!first) {
                sb.append(", ");
            }

            sb.append("arpTargets:");
            if(this.arpTargets == null) {
                sb.append("null");
            } else {
                sb.append(this.arpTargets);
            }
        }

        sb.append(")");
        return sb.toString();
    }

    public void validate() throws TException {}

    static {
        // Describes both fields for Thrift's metadata lookups and registers the map globally under
        // this class; requirement code 2 marks each field as optional.
        Map tmpMap = new EnumMap(RouterMetadata._Fields.class);
        tmpMap.put(RouterMetadata._Fields.VERSION, new FieldMetaData("version", (byte)2, new FieldValueMetaData((byte)8)));
        tmpMap.put(RouterMetadata._Fields.ARP_TARGETS, new FieldMetaData("arpTargets", (byte)2, new ListMetaData((byte)15, new StructMetaData((byte)12, PacketAddress.class))));
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        FieldMetaData.addStructMetaDataMap(RouterMetadata.class, RouterMetadata.metaDataMap);
    }

    private static final int __VERSION_ISSET_ID = 0;
    /**
     * Holds one presence bit per primitive field; only version needs one, since arpTargets uses
     * null instead.
     */
    private BitSet __isset_bit_vector = new BitSet(1);
    public static final Map<_Fields, FieldMetaData> metaDataMap;

    public enum _Fields implements TFieldIdEnum {
        VERSION((short)1, "version"),
        ARP_TARGETS((short)2, "arpTargets");

        /**
         * Filled in the enum's static block, which runs after every constant has been constructed.
         */
        private static final Map<String, RouterMetadata._Fields> byName = new HashMap();
        private final short _thriftId;
        private final String _fieldName;

        public static RouterMetadata._Fields findByThriftId(int fieldId) {
            // Returns null for any id other than 1 or 2; fieldForId passes that null on to its
            // caller.
            switch(fieldId) {
                case 1:
                    return VERSION;
                case 2:
                    return ARP_TARGETS;
                default:
                    return null;
            }
        }

        public static RouterMetadata._Fields findByThriftIdOrThrow(int fieldId) {
            RouterMetadata._Fields fields = findByThriftId(fieldId);
            if(fields == null) {
                throw new IllegalArgumentException("Field " + fieldId + " doesn\'t exist!");
            } else {
                return fields;
            }
        }

        public static RouterMetadata._Fields findByName(String name) {
            // Looks up by wire name, such as arpTargets, not by constant name; an unknown name
            // gives null.
            return (RouterMetadata._Fields)byName.get(name);
        }

        private _Fields(short thriftId, String fieldName) {
            this._thriftId = thriftId;
            this._fieldName = fieldName;
        }

        public short getThriftFieldId() {
            return this._thriftId;
        }

        public String getFieldName() {
            return this._fieldName;
        }

        static {
            Iterator fieldIterator = EnumSet.allOf(RouterMetadata._Fields.class).iterator();

            while(fieldIterator.hasNext()) {
                RouterMetadata._Fields field = (RouterMetadata._Fields)fieldIterator.next();
                byName.put(field.getFieldName(), field);
            }

        }
    }
}
