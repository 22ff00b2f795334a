/*
 * Holds one optional list of RouterInfo structs and moves it to and from a Thrift protocol. write
 * emits field 1 only when the list is non-null, as a list of structs, and then a stop marker. read
 * rebuilds the list from field 1 and skips any other field id, or a field 1 of another type, so
 * unknown fields are passed over. The _Fields enum maps the wire id to a name, and the generic
 * accessors isSet, getFieldValue and setFieldValue dispatch on it, as compareTo does. A null list
 * means unset, while an empty list counts as set.
 */
package com.braroria.rpc.entperisemgmt;

import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * The routers known to the provisioning server.
 */
public class RouterListResponse implements TBase<RouterListResponse, RouterListResponse._Fields> {
  private static final TStruct STRUCT_DESC = new TStruct("RouterListResponse");

  /**
   * Field id 1 with type LIST; read switches on the same id and _Fields uses it too, so all three
   * must stay in step.
   */
  private static final TField ROUTERS_FIELD_DESC = new TField("routers", TType.LIST, (short)1);

  public List<RouterInfo> routers;

  public enum _Fields implements TFieldIdEnum {
    ROUTERS((short)1, "routers");

    /**
     * Returns null for an id with no field; read does not use this, since it switches on the wire
     * id itself.
     */
    public static _Fields findByThriftId(int fieldId) {
      switch(fieldId) {
        case 1: // ROUTERS
          return ROUTERS;
        default:
          return null;
      }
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

  public RouterListResponse deepCopy() {
    RouterListResponse copy = new RouterListResponse();
    // A null list stays null in the copy, so isSet agrees on both; the list is new and each
    // element comes from its own deepCopy.
    if (this.routers != null) {
      copy.routers = new ArrayList<RouterInfo>();
      for (RouterInfo element : this.routers) {
        copy.routers.add((RouterInfo)element.deepCopy());
      }
    }
    return copy;
  }

  public void clear() {
    this.routers = null;
  }

  public List<RouterInfo> getRouters() {
    return this.routers;
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case ROUTERS:
      // The cast checks only that the value is a List, not the element type; a null value leaves
      // the field unset.
      this.routers = (List<RouterInfo>)value;
      break;
    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case ROUTERS:
      return this.routers;
    }
    throw new IllegalStateException();
  }

  public boolean isSet(_Fields field) {
    switch (field) {
    case ROUTERS:
      return this.routers != null;
    }
    throw new IllegalStateException();
  }

  public int compareTo(RouterListResponse other) {
    // Field by field in id order: unset sorts before set, then the values decide.
    for (_Fields field : _Fields.values()) {
      int lastComparison = Boolean.valueOf(isSet(field)).compareTo(other.isSet(field));
      if (lastComparison == 0 && isSet(field)) {
        lastComparison = TBaseHelper.compareTo(getFieldValue(field), other.getFieldValue(field));
      }
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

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
        case 1: // ROUTERS
          if (field.type == TType.LIST) {
            TList _list = iprot.readListBegin();
            // Presized from the count the protocol announced; reading replaces any list already
            // held instead of appending to it.
            this.routers = new ArrayList<RouterInfo>(_list.size);
            for (int _i = 0; _i < _list.size; ++_i)
            {
              RouterInfo _elem = new RouterInfo();
              // Each element reads its own struct from the stream, leaving the stream at the next
              // element.
              _elem.read(iprot);
              this.routers.add(_elem);
            }
            iprot.readListEnd();
          } else { 
            // A field 1 of an unexpected type is skipped without failing, and routers keeps
            // whatever it held before.
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          TProtocolUtil.skip(iprot, field.type);
      }
      // Called after every field, skipped ones included, so the protocol's field nesting stays
      // balanced.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }

  public void write(TProtocol oprot) throws TException {
    oprot.writeStructBegin(STRUCT_DESC);
    // An unset list writes no field at all, so a reader keeps routers null; an empty list still
    // writes field 1 with size 0.
    if (this.routers != null) {
      oprot.writeFieldBegin(ROUTERS_FIELD_DESC);
      // The element type and the size go out before the elements, so the list must not change
      // while it is written.
      oprot.writeListBegin(new TList(TType.STRUCT, this.routers.size()));
      for (RouterInfo _iter : this.routers)
      {
        _iter.write(oprot);
      }
      oprot.writeListEnd();
      oprot.writeFieldEnd();
    }
    // The stop marker ends the struct; read's loop runs until it sees it.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }
}
