import javax.microedition.lcdui.Image;

/** Image wrapper.
 */
public class SizedImage {
    /** Image that is wrapped.
     */
    public Image image = null;
    
    /** Gets image width.
     *  @return Image width.
     */
    public int getWidth() {
        // Throws NullPointerException if no image has been assigned yet.
        return image.getWidth();
    }
    
    /** Gets image height.
     *  @return Image height.
     */
    public int getHeight() {
        return image.getHeight();
    }
}
