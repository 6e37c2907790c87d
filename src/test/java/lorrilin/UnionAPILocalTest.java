/*
 * Checks UnionAPI's locally computed PIN blocks against a JCE DESede reference and fixed values.
 * It also checks the length rules on arguments and the error raised when nothing listens at the
 * HSM address. Only the last test opens a socket.
 */
package lorrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.ServerSocket;
import java.net.SocketException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

/** The jobs that run without an HSM, and what a call does when the HSM cannot be reached. */
public class UnionAPILocalTest {
  static final String KEY = "0123456789ABCDEFFEDCBA9876543210";
  final UnionAPI api = new UnionAPI();

  @Test
  public void encryptPinIsTheAnsiBlockUnderTripleDes() throws Exception {
    // PIN block 06123456FFFFFFFF xor account block 0000020011223344 (12 digits before the check digit)
    Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
    // The JCE DESede key must be 24 bytes, so the 32-digit double-length key is extended to K1K2K1
    // by appending its first 16 digits.
    des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Hex.decode(KEY + KEY.substring(0, 16)), "DESede"));
    String expected = Hex.toHexString(des.doFinal(Hex.decode("06123656EEDDCCBB"))).toUpperCase();
    assertEquals(expected, api.UnionEncryptPin(KEY, "123456", "6222020200112233445"));
  }

  @Test
  public void decryptPinOpensTheBlockForEveryKeyLength() throws Exception {
    String key48 = KEY + "89ABCDEF01234567";
    // A round trip alone cannot show which key bytes are used, so the 48-digit case is also pinned
    // to a fixed block.
    assertEquals("9E7F6DF467FBEC16", api.UnionEncryptPin(key48, "123456", "6222020200112233445"));
    // Single (16), double (32) and triple (48) hex-digit keys.
    for (String key : new String[] {KEY.substring(0, 16), KEY, key48}) {
      String block = api.UnionEncryptPin(key, "123456", "6222020200112233445");
      assertEquals("123456", api.UnionDecryptPin(key, block, "6222020200112233445"));
    }
  }

  @Test
  public void twelveDigitAccountIsTakenWhole() throws Exception {
    // For 4000001234567 the 12 digits before the check digit are 400000123456. That is the same as
    // the 12-digit account, so both must give the same block.
    assertEquals(api.UnionEncryptPin(KEY, "1234", "4000001234567"),
        api.UnionEncryptPin(KEY, "1234", "400000123456"));
  }

  @Test
  public void argumentsOfTheWrongLengthAreRefused() {
    // A 3-digit PIN, a 15-digit block and a 6-character key name are each refused with these
    // messages.
    assertEquals("参数长度错误.",
        assertThrows(Exception.class, () -> api.UnionEncryptPin(KEY, "123", "6222020200112233445")).getMessage());
    assertEquals("参数长度错误.",
        assertThrows(Exception.class, () -> api.UnionDecryptPin(KEY, "9E7F6DF467FBEC1", "6222020200112233445")).getMessage());
    assertEquals("密钥名称长度过短.",
        assertThrows(Exception.class, () -> api.UnionGenerateKey("a.b.zk")).getMessage());
  }

  @Test
  public void unreachableHsmGivesErrorCode99999() throws Exception {
    int port;
    // Binding port 0 gets a free port from the OS, and closing it at once leaves nothing listening
    // there.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    UnionAPI offline = new UnionAPI("127.0.0.1", port, 1, "TT");
    SocketException e = assertThrows(SocketException.class,
        () -> offline.UnionGenerateMac("DJK.host2.zak", 13, "2288348432483".getBytes()));
    // The connection failure is reported in the same message shape as an HSM error code, with
    // -99999.
    assertEquals("返回错误码：-99999", e.getMessage());
  }
}
