package com.braroria.api;

parcelable TransportSocketKey;
