/*
 * Stand-in for the Union HSM (hardware security module); not the real device.
 * It lets UnionAPI's HSM jobs run on this machine: it listens on 127.0.0.1 only, answers one
 * request a connection in the wire format UnionAPI builds, and does real DES/3DES with the JDK
 * on keys it holds in clear: those of hsm-keys.properties beside it (name = hex value), and
 * those made by 281 or stored by 283, kept in memory only.
 * Run from the project folder: java stubs/UnionHsmStub.java [port, 28101] [keys file]
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UnionHsmStub {
  static final String ISO = "ISO-8859-1";
  static final HexFormat HEX = HexFormat.of().withUpperCase();
  static final Properties keys = new Properties();

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 28101;
    try (Reader r = new FileReader(args.length > 1 ? args[1] : "stubs/hsm-keys.properties")) {
      keys.load(r);
    }
    ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    System.out.println("Union HSM stand-in listening on 127.0.0.1:" + port);
    while (true) {
      try (Socket s = server.accept()) {
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] req = new byte[in.readUnsignedShort()];
        in.readFully(req);
        byte[] res = answer(new String(req, ISO)).getBytes(ISO);
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        out.writeShort(res.length);
        out.write(res);
      } catch (Exception e) {
        System.err.println(e);
      }
    }
  }

  /** appID + service + "1" + field count + fields in; appID + service + "0" + response code + fields out. */
  static String answer(String req) {
    String head = req.substring(0, 5) + "0";
    try {
      Map<String, String> f = new HashMap<>();
      for (int i = 9; i < req.length(); ) {
        int len = Integer.parseInt(req.substring(i + 3, i + 7));
        f.put(req.substring(i, i + 3), req.substring(i + 7, i + 7 + len));
        i += 7 + len;
      }
      String[] out = serve(req.substring(2, 5), f);
      StringBuilder b = new StringBuilder(head + "000000" + String.format("%03d", out.length));
      for (int i = 0; i < out.length; i++) {
        b.append(String.format("%03d%04d", i + 1, out[i].length())).append(out[i]);
      }
      return b.toString();
    } catch (IllegalStateException e) {
      return head + e.getMessage();
    } catch (Exception e) {
      return head + "-00099";
    }
  }

  static String[] serve(String code, Map<String, String> f) throws Exception {
    switch (code) {
      case "703":
      case "704": {
        String k = f.get("241").equals("1") ? key(f).substring(0, 16) : key(f);
        byte[] data = f.get(code.equals("704") ? "082" : "081").getBytes(ISO);
        int mode = code.equals("704") ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        return new String[] {new String(des(mode, k, HEX.parseHex(f.get("213")), data), ISO)};
      }
      case "310": {
        byte[] b = des(Cipher.DECRYPT_MODE, key(f), null, HEX.parseHex(f.get("033")));
        xor(b, accountBlock(f.get("041")));
        xor(b, accountBlock(f.get("042")));
        return new String[] {HEX.formatHex(des(Cipher.ENCRYPT_MODE, key(f, "002"), null, b))};
      }
      case "302": {
        byte[] d = zeroPad(f.get("021").getBytes(ISO));
        byte[] e = des(Cipher.ENCRYPT_MODE, key(f), new byte[8], d);
        return new String[] {HEX.formatHex(e, e.length - 8, e.length)};
      }
      case "335": {
        byte[] d = zeroPad(f.get("021").getBytes(ISO));
        byte[] x = new byte[8];
        for (int i = 0; i < d.length; i += 8) {
          xor(x, Arrays.copyOfRange(d, i, i + 8));
        }
        byte[] h = HEX.formatHex(x).getBytes(ISO);
        byte[] e = des(Cipher.ENCRYPT_MODE, key(f), null, Arrays.copyOf(h, 8));
        xor(e, Arrays.copyOfRange(h, 8, 16));
        return new String[] {HEX.formatHex(des(Cipher.ENCRYPT_MODE, key(f), null, e)).substring(0, 8)};
      }
      case "501":
      case "502": {
        String k = key(f);
        String in = f.get("041") + f.get("072") + f.get("073");
        byte[] d = HEX.parseHex(in + "0".repeat(32 - in.length()));
        byte[] v = des(Cipher.ENCRYPT_MODE, k.substring(0, 16), null, Arrays.copyOf(d, 8));
        xor(v, Arrays.copyOfRange(d, 8, 16));
        String h = HEX.formatHex(des(Cipher.ENCRYPT_MODE, k, null, v));
        StringBuilder cvv = new StringBuilder(h.replaceAll("[A-F]", ""));
        for (char c : h.replaceAll("[0-9]", "").toCharArray()) {
          cvv.append((char) (c - 'A' + '0'));
        }
        if (code.equals("501")) {
          return new String[] {cvv.substring(0, 3)};
        }
        if (!cvv.substring(0, 3).equals(f.get("071"))) {
          throw new IllegalStateException("-00004");
        }
        return new String[0];
      }
      case "281": {
        byte[] k = new byte[16];
        new SecureRandom().nextBytes(k);
        keys.setProperty(f.get("001"), HEX.formatHex(k));
      }
      // fall through: answer as 282 does
      case "282":
        return new String[] {checkValue(key(f)), key(f)};
      case "283": {
        if (!checkValue(f.get("061")).startsWith(f.get("051").toUpperCase())) {
          throw new IllegalStateException("-00003");
        }
        keys.setProperty(f.get("001"), f.get("061"));
        return new String[0];
      }
      default:
        throw new IllegalStateException("-00001");
    }
  }

  static String key(Map<String, String> f) {
    return key(f, "001");
  }

  static String key(Map<String, String> f, String tag) {
    String k = keys.getProperty(f.get(tag));
    if (k == null) {
      throw new IllegalStateException("-00002");
    }
    return k;
  }

  /** 3DES with a key of 16, 32 or 48 hex digits (K1K1K1, K1K2K1, K1K2K3); CBC when iv is given, else ECB. */
  static byte[] des(int mode, String key, byte[] iv, byte[] data) throws Exception {
    byte[] k = HEX.parseHex(key);
    byte[] k24 = new byte[24];
    for (int i = 0; i < 24; i++) {
      k24[i] = k[i % k.length];
    }
    Cipher c = Cipher.getInstance(iv == null ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
    c.init(mode, new SecretKeySpec(k24, "DESede"), iv == null ? null : new IvParameterSpec(iv));
    return c.doFinal(data);
  }

  static String checkValue(String key) throws Exception {
    return HEX.formatHex(des(Cipher.ENCRYPT_MODE, key, null, new byte[8]));
  }

  /** "0000" + the 12 digits before the check digit, as UnionAPI.UnionEncryptPin forms it. */
  static byte[] accountBlock(String acc) {
    int len = acc.length();
    return HEX.parseHex("0000" + (len > 12 ? acc.substring(len - 13, len - 1) : acc));
  }

  static byte[] zeroPad(byte[] d) {
    return Arrays.copyOf(d, (d.length + 7) / 8 * 8);
  }

  static void xor(byte[] a, byte[] b) {
    for (int i = 0; i < a.length; i++) {
      a[i] ^= b[i];
    }
  }
}
