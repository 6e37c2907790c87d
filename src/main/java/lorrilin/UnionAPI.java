/*
 * Sends cryptographic requests to a remote service through SocketIO, and also builds and reads PIN
 * blocks locally with DES. Each request method checks argument lengths, then builds one message: a
 * two-byte big-endian length header, appID, a three-digit command code, "1", a three-digit count,
 * and tagged fields. Each field is a three-digit tag, a four-character decimal length and the
 * value. commWithHSM sends the message over a connection opened and closed for that one call.
 * Replies are read by fixed offsets: a '-' at index 6 marks an error code in characters 6–11, and
 * the result starts at index 22. UnionEncryptPin and UnionDecryptPin never touch the network; they
 * chain TDESAlgo, DESAlgo and stringToByte.
 */
package lorrilin;

import java.io.ByteArrayOutputStream;
import java.net.SocketException;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

/**
 * Holds the connection settings that every request method reads: hsmip, hsmport, hsmtimeout
 * (default 3) and appID. There is no other instance state, and each call opens its own connection,
 * so one object can serve calls one after another.
 */
public class UnionAPI {
  /*主机ip*/
  public String hsmip;
  /*端口号*/
  public int hsmport;
  /*应用号*/
  public String appID = null;
   /*电子设备延时*/
  public int hsmtimeout = 3;
  /**
   * Leaves hsmip and appID null, so set the public fields before any request. appID is
   * concatenated into every message, and a null appID would be sent as the text "null".
   */
  public UnionAPI() {
  }
  /**
   * 初始化
   * @param ip     String  主机ip
   * @param port   int     端口号
   * @param timeOut int    连接延时
   * @param gunionIDOfEsscAPI  String    应用号
   */
  public UnionAPI(String ip,int port,int timeOut,String gunionIDOfEsscAPI){
      // Every header sum below adds a fixed count for appID that equals two characters, so
      // gunionIDOfEsscAPI must be exactly two characters for the header to match the body, as "TT"
      // does in main.
      this.hsmip=ip;
      this.hsmport=port;
      this.hsmtimeout=timeOut;
      this.appID=gunionIDOfEsscAPI;
  }
  /**
     SHA1运算
     * @param in  byte[]    输入值
     * @return byte[]
     * @throws Exception
     */
   private static byte[] SHA1Algo(byte[] in)throws Exception {
     // Fills a 20-byte buffer, the SHA-1 digest size. A library failure, or a null input failing
     // at in.length inside the try, becomes a plain Exception with a fixed message, and the cause
     // is dropped.
     byte[] out = new byte[20];
     try{
        SHA1Digest myDigest = new SHA1Digest();
        myDigest.update(in,0,in.length);
        myDigest.doFinal(out,0);
     }catch(Exception e){
       throw new Exception("SHA1运算错.");
     }
     return out;
   }
  /**
     MD5运算
     * @param in byte[]
     * @return byte[]
     * @throws Exception
     */
   private static byte[] MD5Algo(byte[] in)throws Exception {
     // Same shape as SHA1Algo, with a 16-byte buffer, the MD5 digest size.
     byte[] out = new byte[16];
     try{
       MD5Digest myDigest = new MD5Digest();
       myDigest.update(in,0,in.length);
       myDigest.doFinal(out,0);
     }catch(Exception e){
       throw new Exception("MD5运算错.");
     }
     return out;
   }
   /**
    密码机通信处理
    * @param buf String
    * @return String
    * @throws Exception
    */
   private String commWithHSM(String buf) throws Exception{
     // A new SocketIO is built from hsmip, hsmport and hsmtimeout on each call and closed in
     // finally, so no connection outlives one request.
     SocketIO hsm = null;
     String myoutstr=null;
     try{
       hsm=new SocketIO(hsmip,hsmport,hsmtimeout);
       myoutstr=hsm.HSMCmd(buf);
     }catch(Exception e0){
       if (hsm != null) {
         hsm.allClose();
       }
       // Any failure, whether connecting or exchanging, returns this fixed string instead of
       // throwing. Its '-' at index 6 makes every caller's reply check throw SocketException with
       // code "-99999". On this path allClose runs in the catch and again in finally.
       return "012345-999999";
     }
     finally{
     /*断开HSM*/
       if (hsm != null) {
         hsm.allClose();
       }
     }
     return myoutstr;
   }
   /**
    加密解密
    * @param id String 密钥全称
    * @param edflag int 1:解密，2：加密
    * @param algflag int 算法标记 1：DES:2:3DES
    * @param ivdata String 初始向量
    * @param lenOfData int 明、密文字节长度
    * @param data String  明文数据
    * @return String 密文数据
    * @throws Exception
    */
  public String UnionEncryptData(String id, int edflag, int algflag, String ivdata,
                               int lenOfData, String data) throws Exception {
      String buf= null;
      String outstr = null;
      Integer len03 = new Integer(0);
      Integer len04 = new Integer(0);
      byte head[] = new byte[2];
      // edflag 1 selects command "703" and data tag "081"; any other accepted value selects "704"
      // and "082". Only values above 2 are rejected, so 0 or a negative edflag takes the second
      // path. lenOfData must be a multiple of 8, and ivdata exactly 16 characters.
      if ((id.length() < 7) || (edflag > 2) || (algflag > 2) ||
          (ivdata.length() != 16) || (lenOfData % 8 != 0) || (data.length() < 8)) {
        throw new Exception("参数长度错误.");
      }
      // data is hex. Decoding it and mapping through ISO-8859-1 gives one char per byte, values
      // 0–255, so the bytes reach the message unchanged and tmpstr holds data.length()/2 chars.
      // Odd-length or non-hex data makes Hex.decode throw.
      String tmpstr = new String(Hex.decode(data),"ISO-8859-1");
      //计算48数据域的长度
      int alllen= 39+id.length()+1+16+lenOfData/2;
      //构造通信报文头，占有两个字节的长度域
      Integer h1 = new Integer((alllen - 2) / 256);
      Integer h2 = new Integer((alllen - 2) % 256);
      // The header is alllen-2 split into high and low bytes. Example: an id of 13 characters and
      // lenOfData 16 give alllen 39+13+1+16+8 = 77, so the header is 75, bytes 0x00 0x4B. The body
      // is appID 2 + 7, then fields of 7+13, 7+8, 7+16 and 7+1, which is also 75, but only when
      // data holds exactly lenOfData hex digits.
      head[0] = h1.byteValue();
      head[1] = h2.byteValue();
      // ISO-8859-1 maps each header byte to one char, so byte values up to 0xFF survive inside the
      // String.
      buf=new String(head,"ISO-8859-1");
      //处理48数据域
      if (edflag == 1) {
        // The last three digits equal the number of tagged fields appended below: four here (001,
        // 081/082, 213, 241). Every other request method follows the same rule.
        buf += appID + "703" + "1" + "004";
      }
      else {
        buf += appID + "704" + "1" + "004";
      }
      //添加密钥
      int len = id.length();
      Integer len01 = new Integer(len/10);
      Integer len02 = new Integer(len%10);
      // Concatenating byteValue() appends the decimal digit as text, so an id of 13 characters
      // gives "001" "00" "1" "3", that is "0010013". This two-digit form holds only for lengths
      // under 100.
      buf += "001" + "00" + len01.byteValue() + len02.byteValue() +id;
      //添加明文
      len = lenOfData/2;
      // The data length is written in four characters: "00" plus two digits below 100, "0" plus
      // three digits up to 999, and four digits from 1000. Example: len 250 gives len01 2, len02
      // (250-200)/10 = 5, len03 0, so the field is "0820250" when encrypting.
      if (len < 100) {
        len01 = new Integer(len/10);
        len02 = new Integer(len%10);
        if (edflag == 1) {
          buf+= "081" + "00" + len01.byteValue() + len02.byteValue() + tmpstr;
        }
        else {
          buf+= "082" + "00" + len01.byteValue() + len02.byteValue() + tmpstr;
        }
      }
      else if (len >= 100 && len < 1000) {
        len01 = new Integer(len/100);
        len02 = new Integer((len-len01.intValue()*100)/10);
        len03 = new Integer((len-len01.intValue()*100)%10);
        if (edflag == 1) {
          buf+= "081" + "0" + len01.byteValue() + len02.byteValue()
              + len03.byteValue() + tmpstr;
        }
        else {
          buf+= "082" + "0" + len01.byteValue() + len02.byteValue()
              + len03.byteValue() + tmpstr;
        }
      }
      else if (len >= 1000) {
        // Example: len 1234 gives 1, (1234-1000)/100 = 2, (1234-1000-200)/10 = 3 and 1234%10 = 4,
        // so the length text is "1234".
        len01 = new Integer(len/1000);
        len02 = new Integer((len-len01.intValue()*1000)/100);
        len03 = new Integer((len-len01.intValue()*1000-len02.intValue()*100)/10);
        len04 = new Integer(len%10);
        if (edflag == 1) {
          buf+= "081" + len01.byteValue() + len02.byteValue() + len03.byteValue()
              + len04.byteValue() + tmpstr;
        }
        else {
          buf+= "082" + len01.byteValue() + len02.byteValue() + len03.byteValue()
              + len04.byteValue() + tmpstr;
        }
      }
      //添加初始向量
      len = ivdata.length();
      len01 = new Integer(len/10);
      len02 = new Integer(len%10);
      // ivdata is checked to be 16 characters, so this field is always "2130016" followed by the
      // vector.
      buf+="213" +"00" + len01.byteValue() + len02.byteValue() + ivdata;
      //算法标识
      len = 1;
      len01 = new Integer(len/10);
      len02 = new Integer(len%10);
      len03 = new Integer(algflag);
      // The algorithm field length is fixed at 1, so for algflag 2 the field is "24100012".
      buf+= "241"+"00" + len01.byteValue() + len02.byteValue() + len03.byteValue();

      outstr = null;
      try{
        // Connection failures do not arrive as exceptions here; they come back as the error string
        // that the checks below handle.
        outstr=commWithHSM(buf);
      }catch(Exception e){
        throw e;
      }
      // A reply under 12 characters fails before index 6 is read. A '-' at index 6 turns
      // characters 6–11 into the SocketException message.
      if (outstr.length() < 12) {
        throw new Exception("接收数据失败.");
      }
      if (outstr.charAt(6) == '-') {
        throw new SocketException("返回错误码：" + outstr.substring(6, 12));
      }
      // The payload starts at index 22. Its chars are raw bytes, so they are turned back into
      // bytes through ISO-8859-1 and returned as uppercase hex.
      if (outstr.length() < 22) {
        throw new Exception("接收数据失败!");

      }
      //返回密文（hex后的大写格式）
      return new String(Hex.encode(outstr.substring(22, outstr.length()).getBytes("ISO-8859-1"))).toUpperCase();
    }
  /**
    PIN转加密
    * @param fullKeyName1 String    输入PIN密钥全称
    * @param fullKeyName2 String    输出PIN密钥全称
    * @param pinBlock1 String       16字节PIN BLOCK
    * @param accNo1 String           12位主帐号
    * @param accNo2 String           12位主帐号
    * @return String
    * @throws Exception
    */
   public String UnionTranslatePinWith2AccNo(String fullKeyName1, String fullKeyName2,
                                     String pinBlock1, String accNo1,
                                     String accNo2)
      throws Exception {
      String outstr = null;
      String buf = null;
      byte head[] = new byte[2];
      // Key names must have at least 8 characters, pinBlock1 exactly 16 and each account number at
      // least 12. On failure the five lengths are printed run together before the exception.
      if ((fullKeyName1.length() < 8) || (fullKeyName2.length() < 8) ||
          (pinBlock1.length() != 16) || (accNo1.length() < 12) ||
          (accNo2.length()<12)) {
        System.out.println("  "+fullKeyName1.length()+fullKeyName2.length()+pinBlock1.length()+
                          accNo1.length()+accNo2.length());
        throw new Exception("参数长度错误.");
      }
      //计算48数据域的长度
      int alllen= 2+19+15+10+pinBlock1.length()+accNo1.length()+accNo2.length()+fullKeyName1.length()+fullKeyName2.length();
      //构造通信报文头，占有两个字节的长度域
      Integer h1 = new Integer((alllen - 2) / 256);
      Integer h2 = new Integer((alllen - 2) % 256);
      // alllen-2 is 44 plus the five value lengths: 9 for appID and the command, and 7 for each
      // field's tag and length. Example: names of 13 and 13, pinBlock 16 and accounts of 12 and 12
      // give 110, header 0x00 0x6E.
      head[0] = h1.byteValue();
      head[1] = h2.byteValue();
      buf=new String(head,"ISO-8859-1");
      //处理48数据域
      buf += appID + "310" + "1" + "005";
      //添加密钥
      int len = fullKeyName1.length();
      Integer len01 = new Integer(len/10);
      Integer len02 = new Integer(len%10);
      // Fields go in the order 001, 002, 033, 041, 042, five in all, matching "005" in the command
      // prefix.
      buf += "001" + "00" + len01.byteValue() + len02.byteValue() +fullKeyName1;
      len = fullKeyName2.length();
      len01 = new Integer(len/10);
      len02 = new Integer(len%10);
      buf += "002" + "00" + len01.byteValue() + len02.byteValue()+ fullKeyName2;
      //添加PINBLOCK
      len=pinBlock1.length();
      len01 = new Integer(len/10);
      len02 = new Integer(len%10);
      // pinBlock1 goes into the message as its 16 characters of text, not hex-decoded as the data
      // is in UnionEncryptData.
      buf += "033" + "00" + len01.byteValue() + len02.byteValue() + pinBlock1;
      //添加主帐号
      len=accNo1.length();
      len01 = new Integer(len/10);
      len02 = new Integer(len%10);
      buf += "041" + "00" + len01.byteValue() + len02.byteValue() + accNo1;
      len=accNo2.length();
      len01 = new Integer(len/10);
      len02 = new Integer(len%10);
      buf += "042" + "00" + len01.byteValue() + len02.byteValue() + accNo2;

      outstr = null;
      try{
        outstr=commWithHSM(buf);
      }catch(Exception e){
        throw e;
      }
      if (outstr.length() < 12) {
        throw new Exception("接收数据失败.");
      }
      if (outstr.charAt(6) == '-') {
        throw new SocketException("返回错误码："+outstr.substring(6, 12));
      }
      if (outstr.length() < 22) {
        throw new Exception("接收数据失败.");
      }

      // Returns the reply from index 22 as received, without hex conversion.
      return outstr.substring(22, outstr.length());
   }
   /**
    DES算法
    * @param CodeKey String 密钥
    * @param DataByte byte[] 数据
    * @param ProFlag  boolean true 加密算法，false:解密算法
    * @return String  密钥明文
    * @throws Exception
    */
   private static String DESAlgo(String CodeKey, byte[] DataByte, boolean ProFlag) throws
       Exception {
     // CodeKey is hex, and only a minimum of 16 characters is checked. Every caller in this class
     // passes a 16-character slice, which is one 8-byte DES key.
     if (CodeKey.length() < 16) {
       throw new Exception("密钥长度错.");
     }
     if ( (DataByte.length % 8) != 0) {
       throw new Exception("数据长度错.");
     }
     int len1 = 0;
     byte[] out = new byte[DataByte.length];
     try {
       // A BufferedBlockCipher over a bare DESEngine applies no mode and no padding. Each 8-byte
       // block is transformed on its own, which is why the length must be a multiple of 8.
       BufferedBlockCipher cipher = new BufferedBlockCipher(new DESEngine());
       KeyParameter deskey = new KeyParameter(Hex.decode(CodeKey));
       cipher.init(ProFlag, deskey);
       len1 = cipher.processBytes(DataByte, 0, DataByte.length, out, 0);
       // processBytes already wrote every whole block, so with no partial block left doFinal adds
       // nothing. The catch turns any library error into a fixed-message Exception.
       cipher.doFinal(out, len1);
     }
     catch (Exception e) {
       throw new Exception("DES运算错.");
     }
     // Returns lowercase hex, twice the data length; the callers uppercase it.
     return new String(Hex.encode(out));
   }
   /**
      DES算法
      * @param CodeKey String 密钥
      * @param DataByte String 数据
      * @param ProFlag  boolean true 加密算法，false:解密算法
      * @return String  密钥明文
      * @throws Exception
      */
   private static String DESAlgo(String CodeKey, String DataByte, boolean ProFlag) throws
       Exception {
     if (CodeKey.length() < 16) {
       System.out.println(CodeKey.length());
       throw new Exception("密钥长度错.");
     }
     // DataByte is hex text, so a multiple of 16 characters means whole 8-byte blocks. The output
     // buffer is half its length.
     if ( (DataByte.length() % 16) != 0) {
        throw new Exception("数据长度错.");
     }
     int len1 = 0;
     byte[] out = new byte[DataByte.length()/2];
     try {
       BufferedBlockCipher cipher = new BufferedBlockCipher(new DESEngine());
       KeyParameter deskey = new KeyParameter(Hex.decode(CodeKey));
       cipher.init(ProFlag, deskey);
       len1 = cipher.processBytes(Hex.decode(DataByte), 0, DataByte.length()/2, out, 0);
       cipher.doFinal(out, len1);
     }
     catch (Exception e) {
        throw new Exception("DES运算错.");
     }
     return new String(Hex.encode(out));
   }
   /**
    十六进制字符串转换为字节数组，返回字节数
    */
    public static int stringToByte(String in,byte[] b) {
        // Reads the input two hex characters at a time into b and returns the number of bytes
        // written. Example: "0A1F" sets b[0]=0x0A and b[1]=0x1F and returns 2. b must hold
        // in.length()/2 bytes. An odd length throws StringIndexOutOfBoundsException at
        // charAt(i+1); non-hex text throws NumberFormatException.
        int i = 0;
        int j = 0;
        StringBuffer buf = new StringBuffer(2);
        while (i < in.length()) {
            /**以16进制进行整型转换*/
            buf.insert(0, in.charAt(i));
            buf.insert(1,in.charAt(i + 1));
            int t = Integer.parseInt(buf.toString(), 16);
            // The cast keeps the low 8 bits, so 0xFF is stored as the signed byte -1 with the same
            // bits.
            b[j] = (byte) t;
            i++;
            // Emptying the two-character buffer lets the next pair be inserted again at positions
            // 0 and 1.
            buf.delete(0,2);
            i++;
            j++;
          }
          return j;
    }
    /**
     TripleDES算法
     * @param CodeKey String 密钥
     * @param DataByte byte[] 数据
     * @param ProFlag  boolean true 加密算法，false:解密算法
     * @return String  密钥明文
     * @throws Exception
     */
   private static String TDESAlgo(String CodeKey, byte[] DataByte, boolean ProFlag) throws
       Exception {
     String lkey = "";
     String mkey = "";
     String rkey = "";
     int keylen = CodeKey.length();
     int datalen = DataByte.length;
     // A key of 16, 32 or 48 hex characters supplies one, two or three 8-byte DES keys.
     if ( (keylen != 16) && (keylen != 32) && (keylen != 48)) {
       throw new Exception("密钥长度错.");
     }
     if ( (DataByte.length % 8) != 0) {
        throw new Exception("数据长度错.");
     }
     byte[] out = new byte[DataByte.length];
     String tmpstr;
     String tmpstr2;
     String block1;
     String block2;
     String block3;
     byte[] tmpout = new byte[8];
     int len1 = 0;
     lkey = CodeKey.substring(0, 16);
     // With 16 characters all three stages share one key, so encrypt-decrypt-encrypt reduces to
     // single DES. With 32 characters the third stage reuses the first key.
     if (keylen == 16) {
       mkey = CodeKey.substring(0, 16);
       rkey = CodeKey.substring(0, 16);
     }
     if (keylen == 32) {
       mkey = CodeKey.substring(16, 32);
       rkey = CodeKey.substring(0, 16);
     }
     if (keylen == 48) {
       mkey = CodeKey.substring(16, 32);
       rkey = CodeKey.substring(32, 48);
       // For decryption with three keys the outer keys swap. The steps then run: decrypt with the
       // third key, encrypt with the second, decrypt with the first, the exact inverse of
       // encryption. With 16- or 32-character keys the outer keys are equal, so no swap is needed.
       if (!ProFlag) {
         rkey = lkey;
         lkey = CodeKey.substring(32, 48);
       }
     }
     try {
       // Each 8-byte block passes through three DESAlgo calls: the outer ones use ProFlag, the
       // middle one !ProFlag. Between stages, stringToByte parses the hex result back into tmpout,
       // overwriting the block in place. Blocks are not chained.
       System.arraycopy(DataByte, 0, tmpout, 0, 8);
       tmpstr = DESAlgo(lkey, tmpout, ProFlag).substring(0, 16).toUpperCase();
       stringToByte(tmpstr, tmpout);
       tmpstr2 = DESAlgo(mkey, tmpout, !ProFlag).substring(0, 16).toUpperCase();
       stringToByte(tmpstr2, tmpout);
       block1 = DESAlgo(rkey, tmpout, ProFlag).substring(0, 16).toUpperCase();
       // At most three blocks are produced: 8 bytes give one, 16 give two, and any longer input
       // gives the first three. Output is uppercase hex, 16 characters per block.
       if (datalen == 8) {
         return block1;
       }
       else {
         System.arraycopy(DataByte, 8, tmpout, 0, 8);
         tmpstr = DESAlgo(lkey, tmpout, ProFlag).substring(0, 16).toUpperCase();
         stringToByte(tmpstr, tmpout);
         tmpstr2 = DESAlgo(mkey, tmpout, !ProFlag).substring(0, 16).toUpperCase();
         stringToByte(tmpstr2, tmpout);
         block2 = DESAlgo(rkey, tmpout, ProFlag).substring(0, 16).toUpperCase();
         if (datalen == 16) {
           return block1 + block2;
         }

         System.arraycopy(DataByte, 16, tmpout, 0, 8);
         tmpstr = DESAlgo(lkey, tmpout, ProFlag).substring(0, 16).toUpperCase();
         stringToByte(tmpstr, tmpout);
         tmpstr2 = DESAlgo(mkey, tmpout, !ProFlag).substring(0, 16).toUpperCase();
         stringToByte(tmpstr2, tmpout);
         block3 = DESAlgo(rkey, tmpout, ProFlag).substring(0, 16).toUpperCase();
         return block1 + block2 + block3;
       }
     }
     catch (Exception e) {
       // Prints the stack trace, then rethrows the same exception.
       e.printStackTrace();
       throw e;
     }
   }
   /**
    TripleDES算法
    * @param CodeKey String 密钥
    * @param DataByte String 数据
    * @param ProFlag  boolean true 加密算法，false:解密算法
    * @return String  密钥明文
    * @throws Exception
    */
   private static String TDESAlgo(String CodeKey, String DataByte, boolean ProFlag) throws
       Exception {
     String lkey = "";
     String mkey = "";
     String rkey = "";
     int keylen = CodeKey.length();
     int datalen = DataByte.length();
     if ( (keylen != 16) && (keylen != 32) && (keylen != 48)) {
        throw new Exception("密钥长度错.");
     }
     if ( (DataByte.length() % 8) != 0) {
       throw new Exception("数据长度错.");
     }
     String tmpstr;
     String tmpstr2;
     String block1;
     String block2;
     String block3;
     // The key is split as in the byte-array overload. For a 48-character key, however, the outer
     // keys keep their order when ProFlag is false.
     lkey = CodeKey.substring(0, 16);
     if (keylen == 16) {
       mkey = CodeKey.substring(0, 16);
       rkey = CodeKey.substring(0, 16);
     }
     if (keylen == 32) {
       mkey = CodeKey.substring(16, 32);
       rkey = CodeKey.substring(0, 16);
     }
     if (keylen == 48) {
       mkey = CodeKey.substring(16, 32);
       rkey = CodeKey.substring(32, 48);
     }
     try {
       // Each stage passes the previous uppercase hex result straight to DESAlgo's string form, 16
       // hex characters per block.
       tmpstr = DESAlgo(lkey, DataByte.substring(0, 16), ProFlag).substring(0, 16).
           toUpperCase();
       tmpstr2 = DESAlgo(mkey, tmpstr.substring(0, 16), !ProFlag).substring(0, 16).
           toUpperCase();
       block1 = DESAlgo(rkey, tmpstr2.substring(0, 16), ProFlag).substring(0, 16).
           toUpperCase();
       // datalen 16 gives one block and 32 gives two; any other accepted length reads three blocks
       // from characters 0–47.
       if (datalen == 16) {
         return block1;
       }
       else {
         tmpstr = DESAlgo(lkey, DataByte.substring(16, 32), ProFlag).substring(0, 16).
             toUpperCase();
         tmpstr2 = DESAlgo(mkey, tmpstr.substring(0, 16), !ProFlag).substring(0, 16).
             toUpperCase();
         block2 = DESAlgo(rkey, tmpstr2.substring(0, 16), ProFlag).substring(0, 16).
             toUpperCase();
         if (datalen == 32) {
           return block1 + block2;
         }

         tmpstr = DESAlgo(lkey, DataByte.substring(32, 48), ProFlag).substring(0, 16).
             toUpperCase();
         tmpstr2 = DESAlgo(mkey, tmpstr.substring(0, 16), !ProFlag).substring(0, 16).
             toUpperCase();
         block3 = DESAlgo(rkey, tmpstr2.substring(0, 16), ProFlag).substring(0, 16).
             toUpperCase();
         return block1 + block2 + block3;
       }
     }
     catch (Exception e) {
       e.printStackTrace();
       throw e;
     }
   }
   /**
    密钥加密PIN
    * @param ZPK String    PIN密钥
    * @param plainPin String  4至12位明文PIN
    * @param accNo String  主帐号
    * @return String
    * @throws Exception
    */
   public String UnionEncryptPin(String ZPK, String plainPin, String accNo) throws
       Exception {
     // plainPin must be 4–12 characters and accNo 12–30.
     if ( (plainPin.length() < 4) || (plainPin.length() > 12) ||
         (accNo.length() < 12) || (accNo.length() > 30)) {
       throw new Exception("参数长度错误.");
     }
     int len = accNo.length();
     String CardNo16 = "";
     if (len > 12) {
       // For accounts longer than 12 characters, the 12 ending just before the last character are
       // used. Example: "1234567890123" gives substring(0,12) = "123456789012", then
       // "0000123456789012", which is 8 bytes. A 12-character account is used whole.
       CardNo16 = "0000" + accNo.substring(len - 13, len - 1);
     }
     else {
       CardNo16 = "0000" + accNo;
     }
     byte[] acc = Hex.decode(CardNo16);
     len = plainPin.length();
     String padding = "";
     // Pads the PIN with F to 14 hex characters, which is 7 bytes. Since the PIN has at most 12
     // characters, at least two F are added.
     for (int i = 0; i < 14 - len; i++) {
       padding = padding + "F";
     }
     String password16 = plainPin + padding;
     byte[] pass = Hex.decode(password16);
     byte[] pinblock = new byte[8];
     // The first byte is the PIN length as a binary value, and the padded PIN fills the next
     // seven. Example: PIN "123456" gives 06 12 34 56 FF FF FF FF.
     pinblock[0] = (byte) len;
     System.arraycopy(pass, 0, pinblock, 1, 7);
     // XOR with the account block from the example above gives 06 12 26 62 A9 87 6F ED. That
     // single block is then 3DES-encrypted with ZPK into 16 uppercase hex characters. plainPin
     // must be hex digits for Hex.decode.
     for (int i = 0; i < 8; i++) {
       acc[i] = (byte) (acc[i] ^ pinblock[i]);
     }
     return TDESAlgo(ZPK, acc, true).toUpperCase();
   }
   /**
    密钥解密PIN
    * @param ZPK String  PIN密钥
    * @param encryptedPin String 8字节PIN密文
    * @param accNo String  主帐号
    * @return String  解密PIN
    * @throws Exception
    */
   public String UnionDecryptPin(String ZPK, String encryptedPin, String accNo) throws Exception {
     byte[] pass;
     byte[] acc;
     byte[] pinblock;
     // encryptedPin must be exactly 16 hex characters, one block.
     if ( (encryptedPin.length() != 16) || (accNo.length() < 12) ||
         (accNo.length() > 30)) {
        throw new Exception("参数长度错误.");
     }
     int len = accNo.length();
     String CardNo16 = "";
     // The account block is built exactly as in UnionEncryptPin, so the XOR below cancels the one
     // applied there.
     if (len > 12) {
       CardNo16 = "0000" + accNo.substring(len - 13, len - 1);
     }
     else {
       CardNo16 = "0000" + accNo;
     }
     acc = Hex.decode(CardNo16);
     pass = Hex.decode(encryptedPin);
     // TDESAlgo with false reverses the encryption; the XOR then leaves the clear PIN block.
     pinblock = Hex.decode(TDESAlgo(ZPK, pass, false));
     for (int i = 0; i < 8; i++) {
       acc[i] = (byte) (acc[i] ^ pinblock[i]);
     }
     // The first byte holds the PIN length. The hex string skips that byte's two characters and
     // takes len digits. Example: 06 12 34 56 FF FF FF FF gives "06123456ffffffff", then
     // substring(2,8) = "123456". Hex.encode writes lowercase, and a length byte above 14 makes
     // substring throw.
     len = acc[0];
     return new String(Hex.encode(acc)).substring(2, len + 2);
   }

   /**
    计算MAC
    * @param fullKeyName String 密钥 32长度域
    * @param macDataLen int     数据长度
    * @param macData byte[]     数据
    * @return String
    * @throws Exception
    */
   public String UnionGenerateMac(String fullKeyName, int macDataLen, byte[] macData) throws
       Exception {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      String outstr = null;
      String buf = null;
      byte head[] = new byte[2];
      byte DigMsg[] = new byte[20];
      // The header and the data length field use macDataLen, but all of macData is written, so the
      // two must agree. Only the three bounds shown are checked.
      if ((fullKeyName.length() < 8) || (macDataLen < 0)||(macData.length < 1)) {

        throw new Exception("参数长度错误.");
      }
      //计算数据域的长度
      int alllen;
      // alllen-2 is 23 plus the key length plus the data part: appID 2, "3021002" 7, and two
      // fields of 7 plus values. Example from main: key "DJK.host2.zak" (13) and 13 data bytes
      // give 2+17+6+13+13 = 51, so the header is 49, bytes 0x00 0x31.
      if(macDataLen>=1024)
        alllen= 2+17+6+fullKeyName.length()+20;
      else
        alllen=2+17+6+fullKeyName.length()+macDataLen;
      //构造通信报文头，占有两个字节的长度域
      Integer h1 = new Integer((alllen - 2) / 256);
      Integer h2 = new Integer((alllen - 2) % 256);
      head[0] = h1.byteValue();
      head[1] = h2.byteValue();

      bout.write(head);
      // "1002" ends in the count of the two fields below. Here getBytes encodes appID with the
      // platform default charset.
      buf=appID+"302"+"1002";
      bout.write(buf.getBytes());
      //添加密钥
      int len = fullKeyName.length();
      Integer len01 = new Integer(len/10);
      Integer len02 = new Integer(len%10);
      Integer len03 = new Integer(len%10);
      Integer len04 = new Integer(len%10);
      // For a 13-character key this writes "0010013".
      String tmp="001"+"00" + len01.byteValue() + len02.byteValue();
      bout.write(tmp.getBytes());
      bout.write(fullKeyName.getBytes());
      //判断待加密数据的长度，如长度超过1024，先进性HASH计算
      if(macDataLen>=1024){
        try{
           DigMsg=SHA1Algo(macData);
        }catch(Exception e){
          throw e;
        }
        len=20;
        len01 = new Integer(len/10);
        len02 = new Integer(len%10);
        tmp="021"+"00" + len01.byteValue() + len02.byteValue();
        bout.write(tmp.getBytes());
        bout.write(DigMsg);
      }else{
        len=macDataLen;
        if (len < 100) {
          len01 = new Integer(len/10);
          len02 = new Integer(len%10);
          // Example: 13 bytes give "0210013"; in the next branch 250 bytes give "0210250".
          tmp = "021" + "00" + len01.byteValue() + len02.byteValue();
          bout.write(tmp.getBytes());
          bout.write(macData);
        }
        else if (len >= 100 && len < 1000) {
          len01 = new Integer(len/100);
          len02 = new Integer((len-len01.intValue()*100)/10);
          len03 = new Integer((len-len01.intValue()*100)%10);
          tmp = "021" + "0" + len01.byteValue() + len02.byteValue()
                + len03.byteValue();
          bout.write(tmp.getBytes());
          bout.write(macData);
        }
        else if (len >= 1000) {
          len01 = new Integer(len/1000);
          len02 = new Integer((len-len01.intValue()*1000)/100);
          len03 = new Integer((len-len01.intValue()*1000-len02.intValue()*100)/10);
          len04 = new Integer(len%10);

          tmp = "021" + len01.byteValue() + len02.byteValue() + len03.byteValue()
             + len04.byteValue();
          bout.write(tmp.getBytes());
          bout.write(macData);
          }
        }

      outstr = null;
      try{
        // ISO-8859-1 turns each byte into one char, so raw data and digest bytes pass unchanged
        // into commWithHSM.
        outstr=commWithHSM(new String(bout.toByteArray(),"ISO-8859-1"));
      }catch(Exception e){
        throw e;
      }
      if (outstr.length() < 12) {
        throw new Exception("接收数据失败.");
      }
      if (outstr.charAt(6) == '-') {
        throw new SocketException("返回错误码："+outstr.substring(6, 12));
      }
      if (outstr.length() < 22) {
        throw new Exception("接收数据失败.");
      }

      // Returns the reply from index 22 as received.
      return outstr.substring(22, outstr.length());
   }
   /**
    验证MAC
    * @param fullKeyName String 密钥
    * @param macDataLen int 数据长度
    * @param macData byte[] 数据
    * @param mac String mac
    * @return int 0:成功 -1:失败
    * @throws Exception
    */
   public int UnionVerifyMac(String fullKeyName,int macDataLen,byte[] macData,String mac) throws
       Exception {
     String mymac=null;
     try{
          mymac=UnionGenerateMac(fullKeyName,macDataLen,macData);
     }catch(Exception e){
          throw e;
     }
     // Compares with equals, which is exact and case-sensitive. Returns -1 on mismatch and 0 on
     // match; errors from UnionGenerateMac propagate as exceptions.
     if (!mymac.equals(mac)) {
       return -1;
     }
     return 0;
   }
   /**
    计算ChinaPay-MAC
    * @param fullKeyName String 密钥 32长度域
    * @param macDataLen int     数据长度
    * @param macData byte[]     数据
    * @return String
    * @throws Exception
    */
   public String UnionGenerateChinaPayMac(String fullKeyName, int macDataLen, byte[] macData) throws
       Exception {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      String outstr = null;
      String buf = null;
      byte head[] = new byte[2];
      byte DigMsg[] = new byte[20];
      if ((fullKeyName.length() < 8) || (macDataLen < 0)||(macData.length < 1)) {

        throw new Exception("参数长度错误.");
      }
      //计算数据域的长度
      int alllen;
      if(macDataLen>=1024)
        alllen= 2+17+6+fullKeyName.length()+20;
      else
        alllen=2+17+6+fullKeyName.length()+macDataLen;
      //构造通信报文头，占有两个字节的长度域
      Integer h1 = new Integer((alllen - 2) / 256);
      Integer h2 = new Integer((alllen - 2) % 256);
      head[0] = h1.byteValue();
      head[1] = h2.byteValue();

      bout.write(head);
      // Builds the same message as UnionGenerateMac except for command "335". Length rules and the
      // 1024-byte hashing threshold are identical.
      buf=appID+"335"+"1002";
      bout.write(buf.getBytes());
      //添加密钥
      int len = fullKeyName.length();
      Integer len01 = new Integer(len/10);
      Integer len02 = new Integer(len%10);
      Integer len03 = new Integer(len%10);
      Integer len04 = new Integer(len%10);
      String tmp="001"+"00" + len01.byteValue() + len02.byteValue();
      bout.write(tmp.getBytes());
      bout.write(fullKeyName.getBytes());
      //判断待加密数据的长度，如长度超过1024，先进性HASH计算
      if(macDataLen>=1024){
        try{
           DigMsg=SHA1Algo(macData);
        }catch(Exception e){
          throw e;
        }
        len=20;
        len01 = new Integer(len/10);
        len02 = new Integer(len%10);
        tmp="021"+"00" + len01.byteValue() + len02.byteValue();
        bout.write(tmp.getBytes());
        bout.write(DigMsg);
      }else{
        len=macDataLen;
        if (len < 100) {
          len01 = new Integer(len/10);
          len02 = new Integer(len%10);
          tmp = "021" + "00" + len01.byteValue() + len02.byteValue();
          bout.write(tmp.getBytes());
          bout.write(macData);
        }
        else if (len >= 100 && len < 1000) {
          len01 = new Integer(len/100);
          len02 = new Integer((len-len01.intValue()*100)/10);
          len03 = new Integer((len-len01.intValue()*100)%10);
          tmp = "021" + "0" + len01.byteValue() + len02.byteValue()
                + len03.byteValue();
          bout.write(tmp.getBytes());
          bout.write(macData);
        }
        else if (len >= 1000) {
          len01 = new Integer(len/1000);
          len02 = new Integer((len-len01.intValue()*1000)/100);
          len03 = new Integer((len-len01.intValue()*1000-len02.intValue()*100)/10);
          len04 = new Integer(len%10);

          tmp = "021" + len01.byteValue() + len02.byteValue() + len03.byteValue()
             + len04.byteValue();
          bout.write(tmp.getBytes());
          bout.write(macData);
          }
        }

      outstr = null;
      try{
        outstr=commWithHSM(new String(bout.toByteArray(),"ISO-8859-1"));
      }catch(Exception e){
        throw e;
      }
      if (outstr.length() < 12) {
        throw new Exception("接收数据失败.");
      }
      if (outstr.charAt(6) == '-') {
        throw new SocketException("返回错误码："+outstr.substring(6, 12));
      }
      if (outstr.length() < 22) {
        throw new Exception("接收数据失败.");
      }

      return outstr.substring(22, outstr.length());
   }
   /**
    验证ChinaPay-MAC
    * @param fullKeyName String 密钥
    * @param macDataLen int 数据长度
    * @param macData byte[] 数据
    * @param mac String mac
    * @return int 0:成功 -1:失败
    * @throws Exception
    */
   public int UnionVerifyChinaPayMac(String fullKeyName,int macDataLen,byte[] macData,String mac) throws
       Exception {
     String mymac=null;
     try{
          mymac=UnionGenerateChinaPayMac(fullKeyName,macDataLen,macData);
     }catch(Exception e){
          throw e;
     }
     // Same comparison rule as UnionVerifyMac: exact string match gives 0, anything else -1.
     if (!mymac.equals(mac)) {
       return -1;
     }
     return 0;
   }
  /**
    用密钥保护的ZMK计算ChinaPay-MAC
    * @param fullKeyName String 密钥 32长度域
    * @param macDataLen int     数据长度
    * @param macData byte[]     数据
    * @return String
    * @throws Exception
    */
   public String UnionGenerateChinaPayMacUsingKeyByZmk(String fullKeyName, int macDataLen, byte[] macData) throws
       Exception {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      String outstr = null;
      String buf = null;
      byte head[] = new byte[2];
      byte DigMsg[] = new byte[20];
      if ((fullKeyName.length() < 8) || (macDataLen < 0)||(macData.length < 1)) {

        throw new Exception("参数长度错误.");
      }
      //计算数据域的长度
      int alllen;
      if(macDataLen>=1024)
        alllen= 2+17+6+fullKeyName.length()+20;
      else
        alllen=2+17+6+fullKeyName.length()+macDataLen;
      //构造通信报文头，占有两个字节的长度域
      Integer h1 = new Integer((alllen - 2) / 256);
      Integer h2 = new Integer((alllen - 2) % 256);
      head[0] = h1.byteValue();
      head[1] = h2.byteValue();

      bout.write(head);
      // For the same arguments this builds exactly the bytes UnionGenerateChinaPayMac builds,
      // command "335" included.
      buf=appID+"335"+"1002";
      bout.write(buf.getBytes());
      //添加密钥
      int len = fullKeyName.length();
      Integer len01 = new Integer(len/10);
      Integer len02 = new Integer(len%10);
      Integer len03 = new Integer(len%10);
      Integer len04 = new Integer(len%10);
      String tmp="001"+"00" + len01.byteValue() + len02.byteValue();
      bout.write(tmp.getBytes());
      bout.write(fullKeyName.getBytes());
      //判断待加密数据的长度，如长度超过1024，先进性HASH计算
      if(macDataLen>=1024){
        try{
           DigMsg=SHA1Algo(macData);
        }catch(Exception e){
          throw e;
        }
        len=20;
        len01 = new Integer(len/10);
        len02 = new Integer(len%10);
        tmp="021"+"00" + len01.byteValue() + len02.byteValue();
        bout.write(tmp.getBytes());
        bout.write(DigMsg);
      }else{
        len=macDataLen;
        if (len < 100) {
          len01 = new Integer(len/10);
          len02 = new Integer(len%10);
          tmp = "021" + "00" + len01.byteValue() + len02.byteValue();
          bout.write(tmp.getBytes());
          bout.write(macData);
        }
        else if (len >= 100 && len < 1000) {
          len01 = new Integer(len/100);
          len02 = new Integer((len-len01.intValue()*100)/10);
          len03 = new Integer((len-len01.intValue()*100)%10);
          tmp = "021" + "0" + len01.byteValue() + len02.byteValue()
                + len03.byteValue();
          bout.write(tmp.getBytes());
          bout.write(macData);
        }
        else if (len >= 1000) {
          len01 = new Integer(len/1000);
          len02 = new Integer((len-len01.intValue()*1000)/100);
          len03 = new Integer((len-len01.intValue()*1000-len02.intValue()*100)/10);
          len04 = new Integer(len%10);

          tmp = "021" + len01.byteValue() + len02.byteValue() + len03.byteValue()
             + len04.byteValue();
          bout.write(tmp.getBytes());
          bout.write(macData);
          }
        }

      outstr = null;
      try{
        outstr=commWithHSM(new String(bout.toByteArray(),"ISO-8859-1"));
      }catch(Exception e){
        throw e;
      }
      if (outstr.length() < 12) {
        throw new Exception("接收数据失败.");
      }
      if (outstr.charAt(6) == '-') {
        throw new SocketException("返回错误码："+outstr.substring(6, 12));
      }
      if (outstr.length() < 22) {
        throw new Exception("接收数据失败.");
      }

      return outstr.substring(22, outstr.length());
   }
   /**
    生成卡验证码
    * @param cvkName;String  密钥全称
    * @param period;String   4字节卡有效期
    * @param serviceCode;    3字节服务码
    * @param accNo           至少12字节主帐号
    * @return String CVV
    * @throws Exception
    */
  public String UnionGenerateCVV(String cvkName,String period,String serviceCode,String accNo) throws
          Exception {
      String outstr = null;
      String buf = null;

      byte head[] = new byte[2];
      // cvkName needs at least 7 characters, period exactly 4, serviceCode exactly 3 and accNo at
      // least 12.
      if ((cvkName.length() < 7) || (period.length() != 4) ||
          (serviceCode.length() != 3) ||
          (accNo.length() < 12) ) {
        throw new Exception("参数长度错误.");
      }
      
      //计算48数据域的长度
      int alllen= 39+cvkName.length()+period.length()+serviceCode.length()+accNo.length();
      //构造通信报文头，占有两个字节的长度域
      Integer h1 = new Integer((alllen - 2) / 256);
      Integer h2 = new Integer((alllen - 2) % 256);
      // alllen-2 is 37 plus the value lengths: 9 for appID and the command, plus four fields of 7.
      // Example: cvkName 13, period 4, serviceCode 3 and accNo 16 give 73, header 0x00 0x49.
      head[0] = h1.byteValue();
      head[1] = h2.byteValue();
      buf=new String(head,"ISO-8859-1");
      //处理48数据域
      
      buf += appID + "501" + "1" + "004";
      
      //添加密钥
      int len = cvkName.length();
      Integer len01 = new Integer(len/10);
      Integer len02 = new Integer(len%10);
      buf += "001" + "00" + len01.byteValue() + len02.byteValue() +cvkName;
      //添加period
      len = period.length();
      len01 = new Integer(len/10);
      len02 = new Integer(len%10);
      // Fixed lengths make these fields "0720004" plus the period and "0730003" plus the service
      // code.
      buf += "072" + "00" + len01.byteValue() + len02.byteValue() + period;
      //添加ServiceCode
      len = serviceCode.length();
      len01 = new Integer(len/10);
      len02 = new Integer(len%10);
      buf += "073" + "00" + len01.byteValue() + len02.byteValue() + serviceCode;
      //添加AccNo
      len = accNo.length();
      len01 = new Integer(len/10);
      len02 = new Integer(len%10);
      buf += "041" + "00" + len01.byteValue() + len02.byteValue() + accNo;

      outstr = null;
      try{
        outstr=commWithHSM(buf);
      }catch(Exception e){
        throw e;
      }
      if (outstr.length() < 12) {
        throw new Exception("接收数据失败.");
      }
      if (outstr.charAt(6) == '-') {
        throw new SocketException("返回错误码："+outstr.substring(6, 12));
      }
      if (outstr.length() < 22) {
        throw new Exception("接收数据失败.");
      }

      // Returns the reply from index 22 as received.
      return outstr.substring(22, outstr.length());
   }
/**
    验证卡验证码
    * @param cvkName;String  密钥全称
    * @param period;String   4字节卡有效期
    * @param serviceCode;    3字节服务码
    * @param accNo           至少12字节主帐号
    * @param cvv             3字节验证码
    * @return int 0表示正确
    * @throws Exception
    */
  public int UnionVerifyCVV(String cvkName,String period,String serviceCode,String accNo,String cvv) throws
          Exception {
      String outstr = null;
      String buf = null;

      byte head[] = new byte[2];
      if ((cvkName.length() < 7) || (period.length() != 4) ||
          (serviceCode.length() != 3) ||
          (accNo.length() < 12) ||(cvv.length() != 3)) {
        throw new Exception("参数长度错误.");
      }
      
      //计算48数据域的长度
      int alllen= 46+cvkName.length()+period.length()+serviceCode.length()+accNo.length()+cvv.length();
      //构造通信报文头，占有两个字节的长度域
      Integer h1 = new Integer((alllen - 2) / 256);
      Integer h2 = new Integer((alllen - 2) % 256);
      // alllen-2 is 44 plus the value lengths: 9 plus five fields of 7.
      head[0] = h1.byteValue();
      head[1] = h2.byteValue();
      buf=new String(head,"ISO-8859-1");
      //处理48数据域
      
      buf += appID + "502" + "1" + "005";
      
      //添加密钥
      int len = cvkName.length();
      Integer len01 = new Integer(len/10);
      Integer len02 = new Integer(len%10);
      buf += "001" + "00" + len01.byteValue() + len02.byteValue() +cvkName;
      //添加period
      len = period.length();
      len01 = new Integer(len/10);
      len02 = new Integer(len%10);
      buf += "072" + "00" + len01.byteValue() + len02.byteValue() + period;
      //添加ServiceCode
      len = serviceCode.length();
      len01 = new Integer(len/10);
      len02 = new Integer(len%10);
      buf += "073" + "00" + len01.byteValue() + len02.byteValue() + serviceCode;
      //添加AccNo
      len = accNo.length();
      len01 = new Integer(len/10);
      len02 = new Integer(len%10);
      buf += "041" + "00" + len01.byteValue() + len02.byteValue() + accNo;
      //添加CVV
      len = cvv.length();
      len01 = new Integer(len/10);
      len02 = new Integer(len%10);
      // cvv is checked to be 3 characters, so this field is "0710003" plus the value.
      buf += "071" + "00" + len01.byteValue() + len02.byteValue() + cvv;

      outstr = null;
      try{
        outstr=commWithHSM(buf);
      }catch(Exception e){
        throw e;
      }
      if (outstr.length() < 12) {
        throw new Exception("接收数据失败.");
      }
      if (outstr.charAt(6) == '-') {
        throw new SocketException("返回错误码："+outstr.substring(6, 12));
      }

      // 0 is the only return value. A negative result from the service arrives as a
      // SocketException carrying its code. No payload is read, so there is no 22-character check.
      return 0;
   }
  /**
   * 密钥生成
   * @param id String
   * @return String
   */
  public String UnionGenerateKey(String id) throws Exception {
      String outstr = null;
      String buf = null;

      byte head[] = new byte[2];
      if (id.length() < 7) {
        throw new Exception("密钥名称长度过短.");
      }
      //计算48数据域的长度
      int alllen= 2+16+id.length();
      //构造通信报文头，占有两个字节的长度域
      Integer h1 = new Integer((alllen - 2) / 256);
      Integer h2 = new Integer((alllen - 2) % 256);
      // alllen-2 is 16 plus the id length: 9 plus one field of 7. Example: an id of 13 gives 29,
      // header 0x00 0x1D.
      head[0] = h1.byteValue();
      head[1] = h2.byteValue();
      buf=new String(head,"ISO-8859-1");
      //处理48数据域
      buf += appID + "281" + "1" + "001";
      //添加密钥
      int len = id.length();
      Integer len01 = new Integer(len/10);
      Integer len02 = new Integer(len%10);
      buf += "001" + "00" + len01.byteValue() + len02.byteValue() +id;


      outstr = null;
      try{
        outstr=commWithHSM(buf);
      }catch(Exception e){
        throw e;
      }
      if (outstr.length() < 12) {
        throw new Exception("接收数据失败.");
      }
      if (outstr.charAt(6) == '-') {
        throw new SocketException("返回错误码："+outstr.substring(6, 12));
      }
      if (outstr.length() < 22) {
        throw new Exception("接收数据失败.");
      }

      // The result joins the reply from index 45 to the end with the 16 characters at 22–37. A
      // reply shorter than 45 characters throws StringIndexOutOfBoundsException here.
      String strtmp = outstr.substring(45, outstr.length());
      strtmp = strtmp + outstr.substring(22, 22+16);
      return strtmp;
   }
    /**
     * 读取密钥
     * @param id String
     * @return String
     */
    public String UnionReadKey(String id) throws Exception {
      String outstr = null;
      String buf = null;

      byte head[] = new byte[2];
      if (id.length() < 7) {
        throw new Exception("密钥名称长度过短.");
      }
      //计算48数据域的长度
      int alllen= 2+16+id.length();
      //构造通信报文头，占有两个字节的长度域
      Integer h1 = new Integer((alllen - 2) / 256);
      Integer h2 = new Integer((alllen - 2) % 256);
      head[0] = h1.byteValue();
      head[1] = h2.byteValue();
      buf=new String(head,"ISO-8859-1");
      //处理48数据域
      buf += appID + "282" + "1" + "001";
      //添加密钥
      int len = id.length();
      Integer len01 = new Integer(len/10);
      Integer len02 = new Integer(len%10);
      buf += "001" + "00" + len01.byteValue() + len02.byteValue() +id;


      outstr = null;
      try{
        outstr=commWithHSM(buf);
      }catch(Exception e){
        throw e;
      }
      if (outstr.length() < 12) {
        throw new Exception("接收数据失败.");
      }
      if (outstr.charAt(6) == '-') {
        throw new SocketException("返回错误码："+outstr.substring(6, 12));
      }
      if (outstr.length() < 22) {
        throw new Exception("接收数据失败.");
      }

      // Parses the reply the same way as UnionGenerateKey; the request differs only in command
      // "282".
      String strtmp = outstr.substring(45, outstr.length());
      strtmp = strtmp + outstr.substring(22, 22+16);
      return strtmp;
   }
  /**
   * 密钥存储
   * @param id String
   * @param keyvalue String
   * @param keychk String
   * @return int
   * @throws Exception
   */
  public int UnionStoreKey(String id,String keyvalue,String keychk) throws Exception {
      String outstr = null;
      String buf = null;

      byte head[] = new byte[2];
      if ((id.length() < 7) || (keyvalue.length() < 16) || (keychk.length() < 4)) {
        throw new Exception("参数长度错误.");
      }
      //计算48数据域的长度
      int alllen= 2+16+id.length()+6+keyvalue.length()+8+keychk.length();
      //构造通信报文头，占有两个字节的长度域
      Integer h1 = new Integer((alllen - 2) / 256);
      Integer h2 = new Integer((alllen - 2) % 256);
      // alllen-2 is 30 plus the three value lengths: 9 plus three fields of 7. Example: id 13,
      // keyvalue 32 and keychk 4 give 79, header 0x00 0x4F.
      head[0] = h1.byteValue();
      head[1] = h2.byteValue();
      buf=new String(head,"ISO-8859-1");
      //处理48数据域
     buf += appID + "283" + "1" + "003";
      //添加密钥
      int len = id.length();
      Integer len01 = new Integer(len/10);
      Integer len02 = new Integer(len%10);
      buf += "001" + "00" + len01.byteValue() + len02.byteValue() +id;
      len = keyvalue.length();
      len01 = new Integer(len/10);
      len02 = new Integer(len%10);
      // The length fields here use the two-digit form, so keyvalue and keychk must stay under 100
      // characters.
      buf += "061" + "00" + len01.byteValue() + len02.byteValue() + keyvalue;
      len = keychk.length();
      len01 = new Integer(len/10);
      len02 = new Integer(len%10);
      buf += "051" + "00" + len01.byteValue() + len02.byteValue() + keychk;

      outstr = null;
      try{
        outstr=commWithHSM(buf);
      }catch(Exception e){
        throw e;
      }
      if (outstr.length() < 12) {
        throw new Exception("接收数据失败.");
      }
      if (outstr.charAt(6) == '-') {
        throw new SocketException("返回错误码："+outstr.substring(6, 12));
      }

      // 0 is the only return value; a service error arrives as a SocketException.
      return 0;
   }

 public static void main(String[] args){

   UnionAPI api;
   String buf;
   // Takes the host from the hsmip system property, with a default, and uses port 28101, timeout 3
   // and appID "TT".
   api=new UnionAPI(System.getProperty("hsmip", "203.0.113.55"),28101, 3,"TT");
   try{
   // Requests a MAC over 13 ASCII bytes, then prints the result or the stack trace.
   buf=api.UnionGenerateMac("DJK.host2.zak",13,"2288348432483".getBytes()) ;
     System.out.println("->>>>:"+buf);
   }catch(Exception e){
     e.printStackTrace();
   }
 }
}
