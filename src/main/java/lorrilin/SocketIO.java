package lorrilin;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketIO {
  private Socket socket = null;
  /**
   * 连接密码机
   * @param ip      String  主机ip
   * @param port    int     端口号
   * @param timeOut int     连接及读取延时（秒）
   * @throws Exception
   */
  public SocketIO(String ip, int port, int timeOut) throws Exception {
    socket = new Socket();
    try {
      socket.connect(new InetSocketAddress(ip, port), timeOut * 1000);
      socket.setSoTimeout(timeOut * 1000);
    } catch (Exception e) {
      allClose();
      throw e;
    }
  }
  /**
   * 发送请求报文（已含两字节长度头），返回去掉两字节长度头的响应报文
   * @param buf String
   * @return String
   * @throws Exception
   */
  public String HSMCmd(String buf) throws Exception {
    OutputStream out = socket.getOutputStream();
    out.write(buf.getBytes("ISO-8859-1"));
    out.flush();
    DataInputStream in = new DataInputStream(socket.getInputStream());
    byte[] res = new byte[in.readUnsignedShort()];
    in.readFully(res);
    return new String(res, "ISO-8859-1");
  }
  /**
   * 断开连接
   */
  public void allClose() {
    try {
      socket.close();
    } catch (Exception e) {
    }
  }
}
