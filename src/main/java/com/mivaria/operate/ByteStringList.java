package com.mivaria.operate;

import com.google.protobuf.ByteString;

import java.util.List;

public interface ByteStringList extends List<String> {
  /**
   * Returns the data as a list of ByteStrings.
   */
  List<ByteString> getByteStrings();
}
