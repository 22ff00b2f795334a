package com.braroria.api;

parcelable TransportMessage;
