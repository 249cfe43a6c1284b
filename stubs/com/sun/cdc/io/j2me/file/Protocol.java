/*
 * Maps "file:" URLs onto host folders: openPrim drops "///" and the first colon, so
 * "///0:/Music/a.mp3" becomes phone/0/Music/a.mp3 under the default root.
 */
package com.sun.cdc.io.j2me.file;

import com.siemens.mp.io.file.FileConnection;
import com.sun.cdc.io.ConnectionBaseInterface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;

/**
 * Stand-in for the phone's file system behind the "file:" connection, which MicroEmulator's
 * Connector looks up by this name. The disks "0:", "4:" ... are the sub-folders "0", "4" ... of
 * the folder named by the system property phone.root (default: the folder "phone" in the working
 * directory). "file:///" lists the disks.
 */
public class Protocol implements ConnectionBaseInterface, FileConnection {
  private File file;
  private boolean disks;

  /**
   * name is the URL without "file:", such as "///0:/Music/a.mp3". As on the phone, a missing file
   * opens; reading it fails.
   */
  public Connection openPrim(final String name, final int mode, final boolean timeouts) {
    final String path = name.startsWith("///") ? name.substring(3) : name;
    final Protocol connection = new Protocol();
    connection.disks = path.length() == 0;
    connection.file = new File(System.getProperty("phone.root", "phone"), path.replaceFirst(":", ""));
    return connection;
  }

  public boolean exists() {
    return this.file.exists();
  }

  public long fileSize() throws IOException {
    return this.file.length();
  }

  public Enumeration list() throws IOException {
    final String[] names = this.file.list();
    if (names == null) {
      throw new IOException("not a folder: " + this.file);
    }
    Arrays.sort(names);
    final Vector entries = new Vector();
    for (int i = 0; i < names.length; ++i) {
      final boolean folder = new File(this.file, names[i]).isDirectory();
      if (this.disks && folder) {
        entries.addElement(names[i] + ":/");
      }
      else if (!this.disks) {
        entries.addElement(folder ? names[i] + "/" : names[i]);
      }
    }
    return entries.elements();
  }

  public void create() throws IOException {
    if (!this.file.createNewFile()) {
      throw new IOException("exists: " + this.file);
    }
  }

  public void truncate(final long byteOffset) throws IOException {
    final RandomAccessFile access = new RandomAccessFile(this.file, "rw");
    access.setLength(byteOffset);
    access.close();
  }

  public void setReadable(final boolean readable) throws IOException {
    this.file.setReadable(readable);
  }

  public void setWritable(final boolean writable) throws IOException {
    this.file.setWritable(writable);
  }

  public InputStream openInputStream() throws IOException {
    return new FileInputStream(this.file);
  }

  public DataInputStream openDataInputStream() throws IOException {
    return new DataInputStream(this.openInputStream());
  }

  public OutputStream openOutputStream() throws IOException {
    return this.openOutputStream(0);
  }

  public OutputStream openOutputStream(final long byteOffset) throws IOException {
    final RandomAccessFile access = new RandomAccessFile(this.file, "rw");
    access.seek(byteOffset);
    return new OutputStream() {
      public void write(final int b) throws IOException {
        access.write(b);
      }

      public void write(final byte[] b, final int off, final int len) throws IOException {
        access.write(b, off, len);
      }

      public void close() throws IOException {
        access.close();
      }
    };
  }

  public DataOutputStream openDataOutputStream() throws IOException {
    return new DataOutputStream(this.openOutputStream());
  }

  /**
   * Does nothing in this stub, so the connection keeps working after close, unlike the
   * javax.microedition.io.Connection contract, under which I/O after close throws IOException.
   */
  public void close() {
  }
}
