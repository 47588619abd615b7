/*
 * Wraps an MIDP Image as a sprite: either a whole image loaded by name, optionally recoloured by
 * patching its PNG palette, or a frame cut from another sprite with an optional mirror or
 * rotation. setAnchor and move adjust offsetX and offsetY, and drawAnchored adds them to the draw
 * position. Frames and transformed copies draw a region at origX and origY with drawRegion, while
 * plain sprites draw the whole image.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
  /**
   * Shared by all sprites, keyed by name plus 1 (hero becomes hero1), filled only by the (String,
   * boolean) constructor and never cleared here.
   */
  public static Hashtable imageCache = new Hashtable();
  private Image image;
  private boolean derived = false;
  private int origX;
  private int origY;
  public int width;
  public int height;
  public int offsetX;
  public int offsetY;
  private int frameTransform;
  /**
   * Read in pairs: palettes[t] lists source RGB triples, and palettes[t+1] holds the replacements
   * at the same positions.
   */
  private static short[][][] palettes = new short[0][][];

  /**
   * The first set flag bit in order 0x1, 0x2, 0x4, 0x8, 0x10 wins, e.g. flags 3 give TRANS_MIRROR;
   * the image is shared, not copied.
   */
  public Sprite(Sprite source, int flags)//从精灵图复制一张图，翻转一下
  {
    this.image = source.image;//同一张图
    this.width = source.width;
    this.height = source.height;
    this.offsetX = source.offsetX;
    this.offsetY = source.offsetY;
    this.origX = source.origX;
    this.origY = source.origY;
    this.derived = source.derived;
    this.frameTransform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
    if ((flags & 0x1) != 0)
      this.frameTransform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
    else if ((flags & 0x2) != 0)
      this.frameTransform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
    else if ((flags & 0x4) != 0)
      this.frameTransform = javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
    else if ((flags & 0x8) != 0)
      this.frameTransform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
    else if ((flags & 0x10) != 0)
      this.frameTransform = javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
  }

  public Sprite(String name, boolean unused)//unused 未使用
  {
    String cacheKey = name + 1;
    this.image = ((Image)imageCache.get(cacheKey));
    if (this.image == null)
    {
      this.image = loadImage(name);
      imageCache.put(cacheKey, this.image);
    }
    this.width = this.image.getWidth();
    this.height = this.image.getHeight();
    this.derived = false;
  }

  public Sprite(String name)
  {
    // image is always null in a new object, so this always loads and never uses the cache.
    if (this.image == null)
    {
      this.image = loadImage(name);
    }
    this.width = this.image.getWidth();
    this.height = this.image.getHeight();
    this.derived = false;
  }

  public Sprite(String name, int paletteType)
  {
    if (this.image == null)
    {
      // paletteType 1 loads the image unchanged, -1 makes it grey and other values map it through
      // palettes.
      if (paletteType != 1)
        this.image = loadRecoloredImage(name, paletteType);
      else
        this.image = loadImage(name);
    }
    this.width = this.image.getWidth();
    this.height = this.image.getHeight();
  }

  public Sprite(Sprite source, int col, int row, int frameWidth, int frameHeight)//从精灵图source中按列、行剪出一帧，作为新的Sprite
  {
    this.image = source.image;//同一张图
    this.width = frameWidth;
    this.height = frameHeight;
    this.offsetX = 0;
    this.offsetY = 0;
    // Example: 16x16 frames at column 2, row 1 start at (32, 16) from the source's own origin.
    this.origX =  source.origX + frameWidth * col;
    this.origY =  source.origY + frameHeight * row;
    this.frameTransform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
    this.derived = true;
  }

  public final void setAnchor(int anchor, int areaWidth, int areaHeight)
  {
    // Frames keep a zero offset; only whole-image sprites are anchored.
    if (this.derived)
      return;
    int horizontal = anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER);
    int vertical = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER);
    // A mirrored image swaps left and right, and MIRROR_ROT180 swaps top and bottom, so the anchor
    // applies to the side seen on screen.
    if (this.frameTransform == javax.microedition.lcdui.game.Sprite.TRANS_MIRROR)
    {
      if ((horizontal & Graphics.LEFT) != 0)
        horizontal = Graphics.RIGHT;
      else if ((horizontal & Graphics.RIGHT) != 0)
        horizontal = Graphics.LEFT;
    }
    else if (this.frameTransform == javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180)
      if ((vertical & Graphics.TOP) != 0)
        vertical = Graphics.BOTTOM;
      else if ((vertical & Graphics.BOTTOM) != 0)
        vertical = Graphics.TOP;
    anchor = horizontal | vertical;
    // Subtraction binds before the shift: an area of 240 and width 40 with HCENTER give (240 - 40)
    // >> 1 = 100. RIGHT also subtracts the existing offsetX.
    if ((anchor & Graphics.RIGHT) != 0)
      this.offsetX = (areaWidth - this.offsetX - this.width);
    else if ((anchor & Graphics.HCENTER) != 0)
      this.offsetX = (areaWidth - this.width >> 1);
    if ((anchor & Graphics.BOTTOM) != 0)
      this.offsetY = (areaHeight - this.height);
    else if ((anchor & Graphics.VCENTER) != 0)
      this.offsetY = (areaHeight - this.height >> 1);
  }

  public final void move(int dx, int dy)
  {
    this.offsetX += dx;
    this.offsetY += dy;
  }

  public final void draw(Graphics g, int x, int y)
  {
    drawAnchored(g, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public final void drawAnchored(Graphics g, int x, int y, int anchor)
  {
    // Region drawing anchors on the sprite's own width and height, while plain drawing uses the
    // full image size.
    if ((this.derived) || (this.frameTransform != javax.microedition.lcdui.game.Sprite.TRANS_NONE))
    {
      if ((anchor & Graphics.RIGHT) != 0)
        x -= this.width;
      else if ((anchor & Graphics.HCENTER) != 0)
        x -= (this.width >> 1);
      if ((anchor & Graphics.BOTTOM) != 0)
        y -= this.height;
      else if ((anchor & Graphics.VCENTER) != 0)
      {
        y -= (this.height >> 1);
      }
      g.drawRegion(this.image, this.origX, this.origY, this.width, this.height, this.frameTransform, x + this.offsetX, y + this.offsetY, Graphics.TOP | Graphics.LEFT);
      return;
    }

    if ((anchor & Graphics.RIGHT) != 0)
      x -= this.image.getWidth();
    else if ((anchor & Graphics.HCENTER) != 0)
      x -= (this.image.getWidth() >> 1);
    if ((anchor & Graphics.BOTTOM) != 0)
      y -= this.image.getHeight();
    else if ((anchor & Graphics.VCENTER) != 0)
    {
      y -= (this.image.getHeight() >> 1);
    }
    g.drawImage(this.image, x + this.offsetX, y + this.offsetY, Graphics.TOP | Graphics.LEFT);
  }

  // 替换PNG中PLTE块的颜色并重新计算CRC；paletteType为-1时转为灰度
  private static void recolorPng(byte[] data, int paletteType)
  {
    try
    {
      int offset = 0;

      // If no PLTE is found, offset stays 0, reading offset - 4 throws, and the catch leaves the
      // data untouched.
      for (int i = 0; i < data.length - 3; i++)
      {
        if (data[i] != 'P' || data[(i + 1)] != 'L' || data[(i + 2)] != 'T' || data[(i + 3)] != 'E') continue;
        offset = i;
        break;
      }

      // Per PNG, the chunk CRC covers the type bytes and then the data, starting from all ones.
      int crc = -1;
      for (int i = 0; i < 4; i++) {
        crc = crcUpdate(data[(offset + i)], crc);
      }
      // The 4-byte big-endian chunk length sits just before the type.
      int len = (data[(offset - 4)] & 0xFF) << 24 | (data[(offset - 3)] & 0xFF) << 16 |
        (data[(offset - 2)] & 0xFF) << 8 | data[(offset - 1)] & 0xFF;

      // Each entry is 3 bytes; the first matching source triple is replaced, and unmatched colours
      // are kept but still fed to the CRC.
      for (int i = 0; i < len; i += 3) {
        int r = data[(offset + 4 + i)] & 0xFF;
        int g = data[(offset + 4 + i + 1)] & 0xFF;
        int b = data[(offset + 4 + i + 2)] & 0xFF;
        int nr = r;
        int ng = g;
        int nb = b;
        if (paletteType != -1) {
          short[][] fromPal = palettes[paletteType];
          short[][] toPal = palettes[(paletteType + 1)];

          for (int j = 0; j < fromPal.length; j++) {
            if ((fromPal[j][0] != r) || (fromPal[j][1] != g) || (fromPal[j][2] != b)) {
              continue;
            }
            nr = toPal[j][0];
            ng = toPal[j][1];
            nb = toPal[j][2];
            break;
          }
        }
        else
        {
          // An average grey, e.g. (200, 100, 0) becomes 100 in all three channels.
          ng = nr = nb = (r + g + b) / 3;
        }
        data[(offset + 4 + i)] = ((byte)nr);
        data[(offset + 4 + i + 1)] = ((byte)ng);
        data[(offset + 4 + i + 2)] = ((byte)nb);
        crc = crcUpdate(data[(offset + 4 + i)], crc);
        crc = crcUpdate(data[(offset + 4 + i + 1)], crc);
        crc = crcUpdate(data[(offset + 4 + i + 2)], crc);
      }

      // The final inversion completes the CRC, which is written big-endian right after the palette
      // data.
      crc ^= -1;
      data[(offset + 4 + len)] = ((byte)(crc >> 24));
      data[(offset + 4 + len + 1)] = ((byte)(crc >> 16));
      data[(offset + 4 + len + 2)] = ((byte)(crc >> 8));
      data[(offset + 4 + len + 3)] = ((byte)crc);
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Folds one byte into a reflected CRC-32 (polynomial 0xEDB88320) one bit at a time, as the PNG
   * standard uses.
   */
  private static int crcUpdate(byte data, int crc)
  {
    int nc = crc ^ data & 0xFF;
    for (int k = 0; k < 8; k++) {
      if ((nc & 0x1) != 0)
        nc = nc >>> 1 ^ 0xEDB88320;
      else {
        nc >>>= 1;
      }
    }
    return nc;
  }

  /**
   * Prefers bytes from ResourceLoader and otherwise reads /name.png from the JAR; any failure
   * returns null.
   */
  private static Image loadImage(String imgName)
  {
       Image img = null;
       try{
           byte[] data;
           if((data=ResourceLoader.findResource(imgName+".png")) == null)
           img=Image.createImage("/"+imgName+".png");

           else
           img=Image.createImage(data, 0, data.length);

       }catch (Exception ex)
    {

      img= null;
    }



    return img;
  }

  private static Image loadRecoloredImage(String imgName, int paletteType) {
    byte[] recolored;
    try {
      byte[] data;
      if ((data=ResourceLoader.findResource(imgName+".png")) == null)
        data = ResourceLoader.loadResource(imgName);
      if( data==null) return null;
      byte[] data2 = new byte[data.length];

      // The patch works on a copy, so the array returned by ResourceLoader is never modified.
      System.arraycopy(data, 0, data2, 0, data.length);
      Sprite.recolorPng(data2, paletteType);
      recolored = data2;
    }
    catch (Exception ex) {
      return null;
    }
    // This is outside the try, so a decode error here propagates to the constructor.
    return Image.createImage(recolored, 0, recolored.length);
  }
}
