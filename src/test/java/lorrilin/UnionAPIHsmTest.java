package lorrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs that go to the HSM, against the stand-in stubs/UnionHsmStub.java on 127.0.0.1:28101. */
public class UnionAPIHsmTest {
  static Process hsm;
  /**
   * JUnit builds a new instance, and so a new api, for each test method.
   */
  final UnionAPI api = new UnionAPI("127.0.0.1", 28101, 3, "TT");

  @BeforeClass
  public static void startHsm() throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // Runs the stub as a single-file source program on the same JVM that runs the tests. Its
    // stderr is inherited so stub errors show in the test log, while its stdout stays piped for
    // the readiness line.
    hsm = new ProcessBuilder(java, "stubs/UnionHsmStub.java", "28101", "stubs/hsm-keys.properties")
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    // Blocks until the stub prints its listening line, which it does only after its server socket
    // is bound. A stub that dies first gives null and fails the assertion.
    String line = new BufferedReader(new InputStreamReader(hsm.getInputStream())).readLine();
    assertTrue("HSM stand-in did not start: " + line, line != null && line.contains("listening"));
  }

  @AfterClass
  public static void stopHsm() {
    // The stub accepts connections in an endless loop, so it has to be killed here.
    hsm.destroy();
  }

  @Test
  public void encryptThenDecryptGivesTheDataBack() throws Exception {
    api.UnionGenerateKey("TEST.data.zek");
    String shortData = "0123456789ABCDEF0011223344556677";
    String longData = String.join("", Collections.nCopies(13, "0123456789ABCDEF"));  // 104 bytes
    String[] datas = {shortData, longData};
    // alg 1 is paired with the 32-character data and alg 2 with the 208-character data. In the
    // stub, alg 1 uses only the first 16 hex digits of the key, and both lengths are multiples of
    // 8 as its unpadded CBC needs.
    for (int alg = 1; alg <= 2; alg++) {
      String data = datas[alg - 1];
      String cipher = api.UnionEncryptData("TEST.data.zek", 2, alg, "1122334455667788", data.length(), data);
      assertEquals(data.length(), cipher.length());
      assertNotEquals(data, cipher);
      assertEquals(data, api.UnionEncryptData("TEST.data.zek", 1, alg, "1122334455667788", cipher.length(), cipher));
    }
  }

  @Test
  public void translatedPinOpensUnderTheSecondKeyAndAccount() throws Exception {
    // The generated value is 48 hex digits: the 32-digit clear key followed by its check value.
    // The first 32 digits can therefore be used with the local PIN methods.
    String key1 = api.UnionGenerateKey("TEST.pin1.zpk").substring(0, 32);
    String key2 = api.UnionGenerateKey("TEST.pin2.zpk").substring(0, 32);
    String block1 = api.UnionEncryptPin(key1, "8642", "6222020200112233445");
    // In the stub the block is decrypted under pin1 and XORed with both account blocks, which
    // swaps the first account for the second. It is then encrypted under pin2.
    String block2 = api.UnionTranslatePinWith2AccNo("TEST.pin1.zpk", "TEST.pin2.zpk", block1,
        "6222020200112233445", "6217001234567890123");
    assertEquals("8642", api.UnionDecryptPin(key2, block2, "6217001234567890123"));
  }

  @Test
  public void macIsMadeAndVerified() throws Exception {
    byte[] data = "2288348432483".getBytes();
    String mac = api.UnionGenerateMac("DJK.host2.zak", data.length, data);
    assertTrue(mac.matches("[0-9A-F]{16}"));
    assertEquals(0, api.UnionVerifyMac("DJK.host2.zak", data.length, data, mac));
    // Flipping the first hex digit, and then the last, must each fail, so all 16 digits are
    // compared.
    String other = (mac.charAt(0) == '0' ? "1" : "0") + mac.substring(1);
    assertEquals(-1, api.UnionVerifyMac("DJK.host2.zak", data.length, data, other));
    String lastDiffers = mac.substring(0, 15) + (mac.charAt(15) == '0' ? "1" : "0");
    assertEquals(-1, api.UnionVerifyMac("DJK.host2.zak", data.length, data, lastDiffers));

    byte[] big = new byte[1024];
    Arrays.fill(big, (byte) 'a');
    byte[] digest = MessageDigest.getInstance("SHA-1").digest(big);
    // A 1024-byte message is expected to get the same MAC as its 20-byte SHA-1 digest, meaning
    // data this long is hashed before it is MACed.
    assertEquals(api.UnionGenerateMac("DJK.host2.zak", digest.length, digest),
        api.UnionGenerateMac("DJK.host2.zak", big.length, big));
  }

  @Test
  public void chinaPayMacIsMadeAndVerified() throws Exception {
    byte[] data = "6222020200112233445 000000010000".getBytes();
    String mac = api.UnionGenerateChinaPayMac("DJK.host2.zak", data.length, data);
    assertTrue(mac.matches("[0-9A-F]{8}"));
    assertEquals(0, api.UnionVerifyChinaPayMac("DJK.host2.zak", data.length, data, mac));
    String lastDiffers = mac.substring(0, 7) + (mac.charAt(7) == '0' ? "1" : "0");
    assertEquals(-1, api.UnionVerifyChinaPayMac("DJK.host2.zak", data.length, data, lastDiffers));
    // The ByZmk variant is expected to give the same 8-digit MAC for the same key name.
    assertEquals(mac, api.UnionGenerateChinaPayMacUsingKeyByZmk("DJK.host2.zak", data.length, data));
  }

  @Test
  public void cvvIsMadeAndVerified() throws Exception {
    assertEquals(0, api.UnionStoreKey("TEST.card.cvk", "0123456789ABCDEFFEDCBA9876543210", "088BC38BA6848734"));
    assertEquals("561", api.UnionGenerateCVV("TEST.card.cvk", "8701", "101", "4123456789012345"));
    assertEquals(0, api.UnionVerifyCVV("TEST.card.cvk", "8701", "101", "4123456789012345", "561"));
    // A wrong CVV gets a nonzero code (-00004 from the stub), which the API raises as a
    // SocketException instead of returning -1.
    assertThrows(SocketException.class,
        () -> api.UnionVerifyCVV("TEST.card.cvk", "8701", "101", "4123456789012345", "562"));
  }

  @Test
  public void generatedKeyReadsBackAndAWrongCheckValueIsRefused() throws Exception {
    String key = api.UnionGenerateKey("TEST.keys.zak");
    assertTrue(key.matches("[0-9A-F]{48}"));
    assertEquals(key, api.UnionReadKey("TEST.keys.zak"));
    // Digits 32 to 35 of the generated value are the start of its check value. Changing the first
    // of them gives a 4-digit check that cannot match.
    String wrongCheck = (key.charAt(32) == '0' ? "1" : "0") + key.substring(33, 36);
    SocketException e = assertThrows(SocketException.class,
        () -> api.UnionStoreKey("TEST.other.zak", key.substring(0, 32), wrongCheck));
    assertTrue(e.getMessage().startsWith("返回错误码：-"));
    // The refused store must leave nothing behind, so reading the name fails; the stub answers
    // -00002 for an unknown key.
    assertThrows(SocketException.class, () -> api.UnionReadKey("TEST.other.zak"));
  }

  @Test
  public void exampleSendsItsMacRequestToTheSetAddress() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // main is expected to take the HSM address from this property, which stays set for the rest of
    // the JVM.
    System.setProperty("hsmip", "127.0.0.1");
    System.setOut(new PrintStream(out, true));
    try {
      UnionAPI.main(new String[0]);
    } finally {
      // Restored in finally, so a failing main does not leave later output going into the buffer.
      System.setOut(stdout);
    }
    // The example should print ->>>>: followed by a 16-digit MAC and nothing else.
    assertTrue(out.toString(), out.toString().trim().matches("->>>>:[0-9A-F]{16}"));
  }
}
