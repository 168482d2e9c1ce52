/*
 * Draws frame-by-frame wipe transitions and provides text and stat helpers. drawTransition is
 * called once per frame with the same type until it returns false. The static step counter is
 * shared by every type, advances by one per call and resets to 0 only when a wipe ends, so one
 * transition must finish before another starts. Each wipe covers the area with strips that grow 2
 * pixels per step, painted black when no image is given or copied from screenImage to reveal it.
 * The level formulas give hp, attack, defense and experience targets, and wrapText splits text
 * into lines for drawWrappedText.
 */
package game.rpg;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenTransition {
  static int step = 0;
  
  /**
   * Returns true while the wipe is still running. Any type outside 0 to 5 draws nothing and keeps
   * returning true while step keeps climbing.
   */
  public static boolean drawTransition(Graphics g, Image screenImage, int x, int y, int width, int height, byte type) {
    int numStrips = 0, stripWidth = 0, stripHeight = 0;
    
    switch (type) {
      // Type 0 uses eight vertical columns, each filling left to right, with column i starting i
      // steps after column 0. With width 240 each column is 30 wide and the wipe ends on step 24,
      // when 16*(24-8) = 256 exceeds 240.
      case 0:
        numStrips = 8;
        
        stripHeight = height;
        
        for (int i = 0 ; i < numStrips ; ++i) {
          int stripExpandSize = (2*(step-i));
          
          if (stripExpandSize < 0) {
            stripExpandSize = 0;
          }
          
          // Growth stops at a column's width. When integer division leaves a gap (width 100 gives
          // 12*8 = 96), two extra pixels cover it.
          if (stripExpandSize > width/(numStrips)) {
            stripExpandSize = width/(numStrips);
            
            if (stripExpandSize*numStrips < width) {           
              stripExpandSize += 2; // account for roundoff error
            }
          }
          
          if (screenImage == null) {
            g.setColor(0);
            g.fillRect(x+i*width/numStrips, y, stripExpandSize, stripHeight);
          } else {         
            drawClipped(g, screenImage, i*width/numStrips, 0, x+i*width/numStrips, y, stripExpandSize, stripHeight);
          }
        }
        
        if ((2*(step-numStrips))*numStrips > width) {
          step = 0;
          return(false);
        }
        break;
      // Type 1 uses eight strips anchored at the right edge of each column, all growing leftward
      // together by 2 pixels per step with no stagger or cap. With width 240 it ends on step 16,
      // when 2*16*8 = 256 exceeds 240.
      case 1:
        numStrips = 8;
        stripHeight = height;
        
        for (int i = 1 ; i <= numStrips ; ++i) {
          if (screenImage == null) {
            g.setColor(0);
            g.fillRect(x+i*width/numStrips - 2*step, y, 2*step, stripHeight);
          } else {      
          drawClipped(g, screenImage, i*width/numStrips - 2*step, 0, x+i*width/numStrips - 2*step, y, 2*step, stripHeight);
          }
        }
        
        if (2*step*numStrips > width) {
          step = 0;
          return(false);
        }
        break;
      // Type 2 uses eight horizontal bands filling top to bottom, staggered by one step per band,
      // and the end test uses height.
      case 2:
        numStrips = 8;
        stripWidth = width;
        stripHeight = height/numStrips;
        
        for (int i = 0 ; i < numStrips ; ++i) {
          int stripExpandSize = (2*(step-i));
          
          if (stripExpandSize < 0) {
            stripExpandSize = 0;
          }
          
          if (stripExpandSize > height/(numStrips)) {
            stripExpandSize = height/(numStrips);
            
            if (stripExpandSize*numStrips < height) {
              stripExpandSize += 2; // account for roundoff error
            }
          }
          
          // Trims the last band so it never extends below the area.
          if (i*height/numStrips+stripExpandSize > height) {
            stripExpandSize = height-i*height/numStrips;
          }
          
          if (screenImage == null) {
          g.setColor(0);
          g.fillRect(x, y+i*height/numStrips, stripWidth, stripExpandSize);
          } else {
            drawClipped(g, screenImage, 0, i*height/numStrips, x, y+i*height/numStrips, stripWidth, stripExpandSize);
          }
        }
        
        if ((2*(step-numStrips))*numStrips > height) {
          step = 0;
          return(false);
        }
        break;
      // Type 3 is a grid of ten columns whose rows are as tall as a column is wide. Each cell
      // grows in width and height together, staggered by column, and cells near the bottom are
      // trimmed to the area.
      case 3:
        numStrips = 10;
        
        for (int i = 0 ; i < numStrips ; ++i) {
          int stripExpandSize = (2*(step-i));
          
          if (stripExpandSize < 0) {
            stripExpandSize = 0;
          }
          
          if (stripExpandSize > width/(numStrips)) {
            stripExpandSize = width/(numStrips);
            
            if (stripExpandSize*numStrips < width) {
              stripExpandSize += 2; // account for roundoff error
            }
          }
          
          for (int j = 0 ; j <= height ; j += width/numStrips) {
            int stripHeightt = stripExpandSize;
            
            if (j+stripHeightt > height) {
              stripHeightt = height - j;
            }
            
            if (screenImage == null) {
              g.setColor(0);
              g.fillRect(x+i*width/numStrips, y+j, stripExpandSize, stripHeightt);
            } else {
              drawClipped(g, screenImage, i*width/numStrips, j, x+i*width/numStrips, y+j, stripExpandSize, stripHeightt);
            }
          }
        }
        
        if ((2*(step-numStrips))*numStrips > height) {
          step = 0;
          return(false);
        }
        break;
      // Type 4 is a brick pattern of sixteen columns over eight rows. Odd rows shift half a column
      // left, which is why the loop runs one column past sixteen to cover the right edge.
      case 4:
        numStrips = 16;
        stripHeight = height/8;
        
        for (int i = 0 ; i < numStrips+1 ; ++i) {
          int stripExpandSize = (2*(step-i));
          
          if (stripExpandSize < 0) {
            stripExpandSize = 0;
          }
          
          if (stripExpandSize > width/(numStrips)) {
            stripExpandSize = width/(numStrips);
            
            if (stripExpandSize*numStrips < width) {
              stripExpandSize += 2;
            }
          }
          
          // Rows continue while their top is within the area, and the last row is cut to what
          // remains of height.
          for (int j = 0 ; j*stripHeight <= height ; ++j) {
            int stripHeightt = stripHeight;
            int yy = 0;
            
            if ((j+1)*stripHeight > height) {
              stripHeightt = height-j*stripHeight;
            }
            
            if (screenImage == null) {
              g.setColor(0);
              g.fillRect(x+(2*i-(j%2))*width/(numStrips*2), y+j*stripHeight, stripExpandSize, stripHeightt);
            } else {
              drawClipped(g, screenImage, (2*i-(j%2))*width/(numStrips*2), j*stripHeight, x+(2*i-(j%2))*width/(numStrips*2), y+j*stripHeight, stripExpandSize, stripHeightt);
            }
          }
        }
        
        if ((2*(step-numStrips))*numStrips > height) {
          step = 0;
          return(false);
        }
        break;
      // Type 5 uses sixteen vertical columns whose bands all grow downward together by 2 pixels
      // per step, with odd columns shifted half a band up. Nine band rows cover the shift at the
      // bottom.
      case 5:
        numStrips = 8;
        stripWidth = width/16;
        
        for (int i = 0 ; i < numStrips+1 ; ++i) {
          int stripExpandSize = (2*(step));
          
          if (stripExpandSize < 0) {
            stripExpandSize = 0;
          }
          
          if (stripExpandSize > height/(numStrips)) {
            stripExpandSize = height/(numStrips);
            
            if (stripExpandSize*numStrips < height) {
              stripExpandSize += 2;
            }
          }
          
          for (int j = 0 ; j*stripWidth <= width ; ++j) {
            int stripHeightt = stripExpandSize;
            int yy = 0;
            
            if ((2*(i)-(j%2))*height/(numStrips*2)+stripExpandSize > height) {
              stripHeightt = height - (2*(i)-(j%2))*height/(numStrips*2);
            }
            
            if (screenImage == null) {
              g.setColor(0);
              g.fillRect(x+j*stripWidth, y+(2*i-(j%2))*height/(numStrips*2), stripWidth, stripHeightt);
            } else {
              drawClipped(g, screenImage, j*stripWidth, (2*i-(j%2))*height/(numStrips*2), x+j*stripWidth, y+(2*i-(j%2))*height/(numStrips*2), stripWidth, stripHeightt);
            }
          }
        }
        
        if ((2*(step-numStrips))*numStrips > height) {
          step = 0;
          return(false);
        }
        break;
    }
    
    // Advances only while the wipe continues, so the frame that returns false leaves step at 0 for
    // the next transition.
    ++step;
    return(true);
  }
  
  /**
   * Copies the source region starting at (clipX, clipY) into the w by h rectangle at (x, y). The
   * clip is then set to (0, 0, GameConstants.screenWidth, GameConstants.screenHeight), not to what
   * the caller had. A null image draws nothing.
   */
  static void drawClipped(Graphics g, Image image, int clipX, int clipY, int x, int y, int w, int h) {
    if (image != null) {
      g.setClip(x, y, w, h);
      g.drawImage(image, x - clipX, y - clipY, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
    } else {
      System.out.println("Image Null");
    }
  }
  
  /**
   * Replaces the first remaining match of b on each pass until none is left, so replaced text is
   * scanned again: replaceAll("aaa", "aa", "b") gives "ba". Any exception returns a unchanged.
   */
  public static String replaceAll(String a, String b, String c) {
    try {
      String temp;
      
      for (temp = a ; temp.indexOf(b) >= 0 ; temp = new String(temp.substring(0, temp.indexOf(b))+c+temp.substring(temp.indexOf(b)+(b.length())))) { }
      
      return(temp);
    }
    catch (Exception e) {
      return(a);
    }
  }
  
  /**
   * Draws t four times in colour2, offset one pixel left, right, up and down, then once in colour
   * on top, giving a one-pixel outline.
   */
  public static void drawOutlinedText(Graphics g, int colour, int colour2, String t, int x, int y, int anchor) {
    g.setColor(colour2);
    g.drawString(t, x+1, y, anchor);
    g.drawString(t, x-1, y, anchor);
    g.drawString(t, x, y+1, anchor);
    g.drawString(t, x, y-1, anchor);
    g.setColor(colour);
    g.drawString(t, x, y, anchor);
  }
  
  /**
   * Wraps t to width w, preferring breaks after spaces, commas, question marks and exclamation
   * marks, and draws each line one font height below the previous.
   */
  public static void drawWrappedText(Graphics g, String t, int x, int y, int w, int anchor, int col) {
    int i;
    Vector v;
    
    g.setColor(col);
    v = wrapText(t, g.getFont(), w, " ,?!");
    
    for (i = 0 ; i < v.size() ; ++i) {
      g.drawString( (String)(v.elementAt(i)), x, y+g.getFont().getHeight()*i, anchor);
    }
    
    v = null;
  }

  /**
   * Level 1 is a special case of 9. From level 2 defense is five per level, so level 2 gives 10.
   */
  public static int defenseFor(int level) {
    if (level == 1) {
      return 9;
    } else {
      return level * 5;
    }
  }

  /**
   * 23 at level 1, rising 8 per level.
   */
  public static int attackFor(int level) {
    return 15 + 8 * level;
  }

  /**
   * Grows by 18 per level: 9 at level 1, 27 at level 2.
   */
  public static int expToNext(int level) {
    return -9 + 18 * level;
  }

  /**
   * Each line's search starts from the previous line's length and steps one character at a time
   * toward the longest prefix that fits lineWidth. It then backs up to just after the last break
   * character in that prefix; with no break character the width-based cut stands and a word is
   * split. Any exception returns the lines found so far.
   */
  public static Vector wrapText(String t, Font font, int lineWidth, String breakChars) {
    Vector vector = new Vector();
    int lineBreakIndex = 0;
    int breakSize = 0;
    int lastBreakIndex = 1;
    String currentString = t;

    try {
      while(!currentString.equals("")) {
        lineBreakIndex = currentString.indexOf("\n");

        // A newline ends the line only if the text before it fits. Otherwise width wrapping
        // applies and the newline is met again on a later line.
        if (lineBreakIndex > 0) {
          if (font.stringWidth(currentString.substring(0, lineBreakIndex)) > lineWidth) {
            lineBreakIndex = -1;
          }
        }

        if (lineBreakIndex == -1) {
          if (lastBreakIndex > currentString.length()) {
            lineBreakIndex = currentString.length();
          } else {
            lineBreakIndex = lastBreakIndex;
            breakSize = 1;

            if (font.stringWidth(currentString.substring(0, lineBreakIndex)) > lineWidth) {
              breakSize = -1;
            }

            if (lineBreakIndex < currentString.length()) {
              do {
                if ((font.stringWidth(currentString.substring(0, lineBreakIndex)) <= lineWidth) && (font.stringWidth(currentString.substring(0, lineBreakIndex+1)) > lineWidth)) {
                  break;
                }

                lineBreakIndex += breakSize;
              } while(lineBreakIndex != currentString.length());
            }
          }

          if (!breakChars.equals("")) {
            int maxIndex = lineBreakIndex;

            if (lineBreakIndex < currentString.length()) {
              do {
                // The break character stays at the end of the line. For "ab cd" with room for four
                // characters, the cut at "ab c" backs up to after the space and emits "ab ".
                if (breakChars.indexOf(currentString.substring(lineBreakIndex-1, lineBreakIndex)) != -1) {
                  break;
                }

                --lineBreakIndex;
              } while(lineBreakIndex != 0);

              if (lineBreakIndex == 0) {
                lineBreakIndex = maxIndex;
              }
            }

          }
        }

        lastBreakIndex = lineBreakIndex;
        vector.addElement(currentString.substring(0, lineBreakIndex));

        if (lineBreakIndex == currentString.length()) {
          currentString = "";
        } else {
          currentString = currentString.substring(lineBreakIndex);

          // A newline that ended the line is dropped and adds an empty entry, so a, newline, b
          // yields the entries "a", "" and "b".
          if (currentString.substring(0, 1).equals("\n")) {
            vector.addElement("");
            currentString = currentString.substring(1);
          }
        }
      }
    } catch(Exception e) {
      System.out.println("getSubsection:"+e);
      return(vector);
    }

    return(vector);
  }

  /**
   * 35 at level 1, rising 15 per level.
   */
  public static int hpFor(int level) {
    return 20 + 15 * level;
  }
}
