package com.siemens.mp.io.file;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

/**
 * Stand-in for the Siemens file API: a file or folder of the phone opened with
 * Connector.open("file:///0:/..."). Only the members the MIDlet calls. The connection behind it
 * is com.sun.cdc.io.j2me.file.Protocol.
 */
public interface FileConnection extends StreamConnection {
  boolean exists();

  long fileSize() throws IOException;

  /**
   * Names in the folder, sub-folders ending with "/". For "file:///" the disks, such as "0:/".
   */
  Enumeration list() throws IOException;

  void create() throws IOException;

  void truncate(long byteOffset) throws IOException;

  /**
   * Writes from byteOffset on, over what is there, without cutting the file short.
   */
  OutputStream openOutputStream(long byteOffset) throws IOException;

  void setReadable(boolean readable) throws IOException;

  void setWritable(boolean writable) throws IOException;
}
