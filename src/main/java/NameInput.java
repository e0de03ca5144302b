/*
 * Name entry and high-score screens, drawn from a strip of 7 by 7 glyphs in /font.png with glyph n
 * at x = 7n. tick() runs handleInput, which moves currentChar over 43 characters laid out in a
 * 10-column grid and appends, deletes or confirms. Confirming, a sixth character or key 65536
 * calls saveScore, which inserts the summed stage scores into the static five-row table and sets
 * the controller's state to 20. init must supply the controller before any key handling saves.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NameInput
{
  private Image fontImage;
  private GameCanvas owner;
  private GameScene controller;
  public int selected;
  /**
   * Index 0..42 of the highlighted character; picking 41 deletes and picking 42 confirms.
   */
  public byte currentChar;
  /**
   * Stays between 0 and 5 from one call to the next, because reaching 6 saves and resets it.
   */
  public byte length;
  /**
   * Holds character index plus 1, so a 0 in records marks the end of a name.
   */
  public byte[] inputChars;
  /**
   * Static, so every instance shares one table, kept sorted from highest down; each constructor
   * call replaces it with zeros.
   */
  public static int[] scores;
  public int timeout = 120;
  /**
   * Names for the five table rows, six bytes each, in the same plus-one form.
   */
  public byte[][] records;
  private int[] chosenDigits = new int[6];

  /**
   * If the font fails to load, fontImage stays null and drawImageClipped then draws nothing. New
   * records hold 1 in every slot, which is six copies of glyph 0.
   */
  public NameInput()
  {
    try
    {
      if (this.fontImage == null)
        this.fontImage = Image.createImage("/font.png");
    }
    catch (Exception e) {
    }
    this.inputChars = new byte[6];
    scores = new int[5];
    this.records = new byte[5][6];
    for (int i = 0; i < 5; i++)
      for (int j = 0; j < 6; j++)
        this.records[i][j] = 1;
  }

  public void tick()
  {
    handleInput();
  }

  public void renderEntry(Graphics g)
  {
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    int x = 30;
    int x1 = 18;
    int y = 95;
    int x2 = 50;
    int y1 = 65;
    int selectedWidth = 7;
    int selectedHeight = 7;
    g.setColor(255, 255, 255);
    g.setFont(GameCanvas.textFont);
    String s = "请输入您的名字";
    // Glyphs sit on a 15-pixel grid starting at (18,95). For example, character 30 falls in cell
    // 34, which is column 4, row 3, at (78,140).
    for (int i = 0; i < 26; i++)
      drawImageClipped(x1 + 15 * (i % 10), y + 15 * (i / 10), selectedWidth, selectedHeight, selectedWidth * i, 0, this.fontImage, g);
    for (int i = 26; i < 41; i++)
      drawImageClipped(x1 + 15 * ((i + 4) % 10), y + 15 * ((i + 4) / 10), selectedWidth, selectedHeight, selectedWidth * i, 0, this.fontImage, g);
    for (int i = 41; i < 43; i++)
      drawImageClipped(x1 + 15 * ((i + 7) % 10), y + 15 * ((i + 7) / 10), selectedWidth, selectedHeight, selectedWidth * i, 0, this.fontImage, g);
    // map the character index to its grid cell (rows have gaps after 26 and 41)
    this.selected = this.currentChar;
    if (this.selected >= 41)
      this.selected += 7;
    else if (this.selected >= 26) {
      this.selected += 4;
    }
    // The highlight redraws the same glyph from the strip's second row, srcY 7.
    drawImageClipped(x1 + 15 * (this.selected % 10), y + 15 * (this.selected / 10), selectedWidth, selectedHeight, selectedWidth * this.currentChar, selectedHeight, this.fontImage, g);

    for (int i = 0; i < this.length; i++) {
      drawImageClipped(x2 + 15 * i, y1, selectedWidth, selectedHeight, selectedWidth * (this.chosenDigits[i] - 1), 0, this.fontImage, g);
    }

    // Glyph 43 marks the next slot. The later slots show only its top pixel row, drawn on the
    // slot's bottom line.
    drawImageClipped(x2 + 15 * this.length, y1, selectedWidth, selectedHeight, selectedWidth * 43, 0, this.fontImage, g);
    for (int i = this.length + 1; i < 6; i++) {
      drawImageClipped(x2 + 15 * i, y1 + selectedWidth - 1, selectedWidth, 1, selectedWidth * 43, 0, this.fontImage, g);
    }
    g.drawString(GameCanvas.getText(77), 8, 320 - GameCanvas.lineHeight - 2, 20);
    g.drawString(GameCanvas.getText(54), 240 - GameCanvas.textFont.stringWidth("确认") - 6, 320 - GameCanvas.lineHeight - 2, 20);
  }

  /**
   * Clips to the destination rectangle and shifts the whole sheet so that (srcX, srcY) lands at
   * (x, y); anchor 20 is TOP|LEFT. Afterward it restores the full 240 by 320 clip.
   */
  public void drawImageClipped(int x, int y, int w, int h, int srcX, int srcY, Image img, Graphics g)
  {
    if ((g == null) || (img == null))
      return;
    g.setClip(x, y, w, h);
    g.drawImage(img, x - srcX, y - srcY, 20);
    g.setClip(0, 0, 240, 320);
  }

  public void renderScores(Graphics g) {
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    int x = 30;
    int y = 40;
    int selectedWidth = 7;
    int selectedHeight = 7;
    // Digits are glyphs 26 to 35, so the rank labels 27 to 31 show 1 to 5. The thresholds skip
    // leading zeros: 1234 draws 1, 2, 3 and 4 at x 118, 125, 132 and 139. Only the low six digits
    // of larger scores appear.
    for (int i = 0; i < 5; i++) {
      drawImageClipped(x, y + 25 * (i + 1), 
        selectedWidth, selectedHeight, 
        selectedWidth * (i + 27), 0, 
        this.fontImage, g);
      System.out.println("f==========" + scores[i]);
      if (scores[i] > 99999)
        drawImageClipped(104, y + 25 * (i + 1), 
          selectedWidth, selectedHeight, 
          selectedWidth * (26 + scores[i] % 1000000 / 100000), 0, 
          this.fontImage, g);
      if (scores[i] > 9999)
        drawImageClipped(111, y + 25 * (i + 1), 
          selectedWidth, selectedHeight, 
          selectedWidth * (26 + scores[i] % 100000 / 10000), 0, 
          this.fontImage, g);
      if (scores[i] > 999)
        drawImageClipped(118, y + 25 * (i + 1), 
          selectedWidth, selectedHeight, 
          selectedWidth * (26 + scores[i] % 10000 / 1000), 0, 
          this.fontImage, g);
      if (scores[i] > 99) {
        drawImageClipped(125, y + 25 * (i + 1), 
          selectedWidth, selectedHeight, 
          selectedWidth * (26 + scores[i] % 1000 / 100), 0, 
          this.fontImage, g);
      }
      if (scores[i] > 9) {
        drawImageClipped(132, y + 25 * (i + 1), 
          selectedWidth, selectedHeight, 
          selectedWidth * (26 + scores[i] % 100 / 10), 0, 
          this.fontImage, g);
      }
      drawImageClipped(139, y + 25 * (i + 1), 
        selectedWidth, selectedHeight, 
        selectedWidth * (26 + scores[i] % 10), 0, 
        this.fontImage, g);

      // Stops at the first 0 byte or after six glyphs; stored values are one more than the glyph
      // index.
      for (int j = 0; (j < 6) && (this.records[i][j] != 0); j++) {
        drawImageClipped(x + 12 + selectedWidth * j, 
          y + 25 * (i + 1), selectedWidth, selectedHeight, 
          selectedWidth * (this.records[i][j] - 1), 0, 
          this.fontImage, g);
      }
    }

    g.setColor(255, 255, 255);

    g.setFont(GameCanvas.textFont);
    // Anchor 17 is TOP|HCENTER, which centres the title on x 120.
    g.drawString(GameCanvas.getText(46), 120, 5, 17);
    MainMenuScreen.drawSoftKeys(g, "", GameCanvas.getText(67));
  }

  /**
   * Checks each key code in turn within one call. The append branch doesn't return, so a later key
   * in the same call can still move the cursor.
   */
  private void handleInput()
  {
    if ((GameCanvas.isKeyPressed(32768)) || (GameCanvas.isKeyPressed(16384))) {
      if (this.currentChar == 41) {
        if (this.length > 0) {
          this.chosenDigits[(this.length - 1)] = 0;
          this.inputChars[(this.length - 1)] = 0;
          this.length = ((byte)(this.length - 1));
        }
        return;
      }if (this.currentChar == 42) {
        saveScore();
        this.controller.state = 20;
        return;
      }
      // Adds 1 so that character 0 doesn't read as the end marker.
      this.chosenDigits[this.length] = this.currentChar;
      this.chosenDigits[this.length] = this.chosenDigits[this.length] + 1;
      this.inputChars[this.length] = this.currentChar;
      this.inputChars[this.length] = ((byte)(this.inputChars[this.length] + 1));
      this.length = ((byte)(this.length + 1));
      if (this.length == 6) {
        saveScore();
        this.controller.state = 20;
      }
    }
    if (GameCanvas.isKeyPressed(65536)) {
      saveScore();
      this.controller.state = 20;
    }
    if (GameCanvas.isKeyPressed(4096)) {
      // Moves one grid row up. A row that is too short clamps the cursor to its last cell, and the
      // top row wraps to the bottom: character 3 becomes 39, which is cell 43 in column 3.
      if (this.currentChar > 40) {
        this.currentChar = ((byte)(this.currentChar - 7));
        return;
      }
      else if (this.currentChar > 35) {
        this.currentChar = ((byte)(this.currentChar - 10));
        return;
      }
      else if (this.currentChar > 31) {
        this.currentChar = 25;
        return;
      }
      else if (this.currentChar > 25) {
        this.currentChar = ((byte)(this.currentChar - 6));
        return;
      }
      else if (this.currentChar > 9) {
        this.currentChar = ((byte)(this.currentChar - 10));
        return;
      }
      else if (this.currentChar > 7) {
        this.currentChar = ((byte)(this.currentChar + 33));
        return;
      }
      else if (this.currentChar > 4) {
        this.currentChar = 40;
        return;
      }
      else
        this.currentChar = ((byte)(this.currentChar + 36));
    }
    // 2048 and 1024 step through the index one at a time, wrapping between 42 and 0.
    if (GameCanvas.isKeyPressed(2048)) {
      this.currentChar = ((byte)(this.currentChar + 1));
      if (this.currentChar > 42) {
        this.currentChar = 0;
      }
    }
    if (GameCanvas.isKeyPressed(8192)) {
      // Moves one row down by the same rules. Character 17 sits in column 7 of row 1, but row 2
      // stops at column 5, so it becomes 25. Characters 36 to 42 on the bottom row wrap to the
      // top.
      if (this.currentChar < 16) {
        this.currentChar = ((byte)(this.currentChar + 10));
        return;
      }
      else if (this.currentChar < 20) {
        this.currentChar = 25;
        return;
      }
      else if (this.currentChar < 26) {
        this.currentChar = ((byte)(this.currentChar + 6));
        return;
      }
      else if (this.currentChar < 31) {
        this.currentChar = ((byte)(this.currentChar + 10));
        return;
      }
      else if (this.currentChar < 34) {
        this.currentChar = 40;
        return;
      }
      else if (this.currentChar < 36) {
        this.currentChar = ((byte)(this.currentChar + 7));
        return;
      }
      else if (this.currentChar < 41) {
        this.currentChar = ((byte)(this.currentChar - 36));
        return;
      }
      else {
        this.currentChar = ((byte)(this.currentChar - 33));
      }
    }if (GameCanvas.isKeyPressed(1024))
      if (this.currentChar == 0)
        this.currentChar = 42;
      else
        this.currentChar = ((byte)(this.currentChar - 1));
  }

  /**
   * Finds the first row with a strictly lower score, shifts it and the rows below down one, drops
   * the last row and writes the new entry there. Ties go below existing rows, and a total that
   * beats no row stores nothing. For example, the table 500, 400, 300, 200, 100 with a total of
   * 350 inserts at row 2 and drops 100.
   */
  private void saveScore()
  {
    int totalScore = GameScene.stageScores[0] + GameScene.stageScores[1] + GameScene.stageScores[2] + GameScene.stageScores[3] + GameScene.stageScores[4];

    for (int i = 0; i < 5; i++) {
      if (totalScore > scores[i]) {
        for (int j = 4; j > i; j--) {
          scores[j] = scores[(j - 1)];
          for (int k = 0; k < 6; k++)
            this.records[j][k] = this.records[(j - 1)][k];
        }

        scores[i] = totalScore;
        for (int j = 0; j < this.length; j++)
          this.records[i][j] = this.inputChars[j];
        for (int j = this.length; j < 6; j++)
          this.records[i][j] = 0;
        break;
      }
    }

    // Clears the typed name so the next entry starts empty.
    this.chosenDigits = new int[6];
    this.length = 0;
  }

  /**
   * Must run before handleInput can save, because saving writes controller.state.
   */
  public void init(GameScene controller, GameCanvas owner) {
    this.owner = owner;
    this.controller = controller;
  }
}
