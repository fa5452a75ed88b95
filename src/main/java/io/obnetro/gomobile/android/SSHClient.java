/*
 * Java proxy for a native SSH client built from an existing Client proxy. The setters for a URL
 * opener, a terminal listener and a known-hosts store, plus trustHostKey and reset, declare no
 * exception. connect, startSession, write, resize and close declare Exception. The proxy holds
 * only a Seq reference number.
 */
package io.obnetro.gomobile.android;

import go.Seq;

public final class SSHClient implements Seq.Proxy
{
  static { Android.touch(); }
  
  private final int refnum;
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  /**
   * The Client proxy is passed to native code, which returns the reference number for the new SSH
   * client.
   */
  public SSHClient(Client client) {
    this.refnum = __NewSSHClient(client);
    Seq.trackGoRef(refnum, this);
  }
  
  SSHClient(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __NewSSHClient(Client c);
  
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof SSHClient)) {
      return false;
    }
    SSHClient that = (SSHClient)o;
    return true;
  }
  
  @Override public int hashCode() {
    return java.util.Arrays.hashCode(new Object[] {});
  }
  
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("SSHClient").append("{");
    return b.append("}").toString();
  }
  
  public native void setURLOpener(URLOpener opener);
  
  public native void setListener(SSHTerminalListener listener);
  
  /**
   * Takes two paths, a base store and an override.
   */
  public native void setKnownHostsStore(String path, String overridePath);
  
  /**
   * port is a long; the host, username and token are passed as given.
   */
  public native void connect(String host, long port, String username, String jwtToken) throws Exception;
  
  /**
   * Both startSession and resize take the terminal size as columns then rows.
   */
  public native void startSession(long cols, long rows) throws Exception;
  
  /**
   * Sends raw bytes, with no conversion from text.
   */
  public native void write(byte[] data) throws Exception;
  
  public native void resize(long cols, long rows) throws Exception;
  
  public native void close() throws Exception;
  
  /**
   * Takes a fingerprint string and declares no exception.
   */
  public native void trustHostKey(String fingerprint);
  
  public native void reset();
  
}
