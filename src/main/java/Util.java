/*
 * Static helpers: random numbers from one shared Random, integer sine and cosine from a 181-entry
 * table, and big-endian reads from streams or byte arrays. The stream readers catch exceptions and
 * return -1, and readShort reuses one static four-byte buffer.
 */
import java.io.InputStream;
import java.util.Random;

public class Util
{
  private static Random random = new Random();
  public static byte sign = 1;
  public static byte dir = 1;

  // Sine of 0..180 degrees, scaled by 1024
  public static final short[] sinTable = { 0, 18, 36, 54, 71, 89, 107, 
    125, 143, 160, 178, 195, 213, 230, 248, 265, 
    282, 299, 316, 333, 350, 367, 384, 400, 416, 
    433, 449, 465, 481, 496, 512, 527, 543, 558, 
    573, 587, 602, 616, 630, 644, 658, 672, 685, 
    698, 711, 724, 737, 749, 761, 773, 784, 796, 
    807, 818, 828, 839, 849, 859, 868, 878, 887, 
    896, 904, 912, 920, 928, 935, 943, 949, 956, 
    962, 968, 974, 979, 984, 989, 994, 998, 1002, 
    1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 
    1023, 1023, 1024, 1024, 1024, 1023, 1023, 1022, 
    1020, 1018, 1016, 1014, 1011, 1008, 1005, 1002, 
    998, 994, 989, 984, 979, 974, 968, 962, 956, 
    949, 943, 935, 928, 920, 912, 904, 896, 887, 
    878, 868, 859, 849, 839, 828, 818, 807, 796, 
    784, 773, 761, 749, 737, 724, 711, 698, 685, 
    672, 658, 644, 630, 616, 602, 587, 573, 558, 
    543, 527, 512, 496, 481, 465, 449, 433, 416, 
    400, 384, 367, 350, 333, 316, 299, 282, 265, 
    248, 230, 213, 195, 178, 160, 143, 125, 107, 
    89, 71, 54, 36, 18, 0 };

  /**
   * Returns a value in low..high inclusive. For n = high+1-low the remainder lies strictly between
   * -n and n, and abs maps it to 0..n-1. If high is low-1, n is zero and ArithmeticException is
   * thrown.
   */
  public static int randomRange(int low, int high)
  {
    return Math.abs(random.nextInt() % (high + 1 - low)) + low;
  }

  public static int randomInt(int bound) {
    return Math.abs(random.nextInt() % bound);
  }

  /**
   * Brings the angle into 0..360 and folds the lower half onto the table. For example, -30 becomes
   * 330, then 150, giving -sinTable[150] = -512. Exactly ±360 skips the modulo but still lands in
   * range.
   */
  public static int sin(int angle) {
    if (Math.abs(angle) > 360) {
      angle %= 360;
    }

    if (angle < 0) {
      angle = 360 + angle;
    }

    if (angle > 180) {
      angle -= 180;
      return -sinTable[angle];
    }
    return sinTable[angle];
  }

  /**
   * Uses cos(a) = sin(90 - a), so cos(0) reads sinTable[90] = 1024.
   */
  public static int cos(int angle) {
    return sin(90 - angle);
  }

  private static byte[] buffer = new byte[4];

  public static int readShort(InputStream is) { try { for (int i = 0; i < 2; i++) {
        buffer[i] = (byte)is.read();
      }
      return readShortAt(buffer, 0);
    } catch (Exception e) {
    }
    return -1;
  }

  public static int readByte(InputStream is) {
    try {
      return is.read();
    } catch (Exception e) {
    }
    return -1;
  }

  public static int readBytes(InputStream is, byte[] buff, int off, int len)
  {
    try {
      for (int i = 0; i < len; i++)
        buff[(off + i)] = (byte)is.read();
    } catch (Exception e) {
      return -1;
    }
    return len;
  }

  public static int skipBytes(InputStream is, int n) {
    try {
      for (int i = 0; i < n; i++)
        is.read();
    }
    catch (Exception e) {
      return -1;
    }
    return n;
  }

  /**
   * Big-endian: the bytes 0x00 0x00 0x01 0x02 give 258. Masking with 0xFF keeps negative bytes
   * from sign-extending.
   */
  public static final int readIntAt(byte[] buff, int offset)
  {
    return ((buff[offset] & 0xFF) << 24) + ((
      buff[(offset + 1)] & 0xFF) << 16) + ((
      buff[(offset + 2)] & 0xFF) << 8) + (
      buff[(offset + 3)] & 0xFF);
  }

  public static final int readShortAt(byte[] buff, int offset)
  {
    return ((buff[offset] & 0xFF) << 8) + (
      buff[(offset + 1)] & 0xFF);
  }
}
