/*
 * Wraps a string into lines no wider than a pixel width, measured with a Font2's stringWidth.
 * split cuts after spaces, newlines, commas, '@' and some periods, keeping each delimiter on its
 * piece. wrap appends pieces to the current line. When a piece would overflow, wrap first cuts the
 * combined text by characters with breakLine, and on the next overflow it emits the line and
 * retries the piece.
 */
import java.util.Vector;

public final class TextWrapper {
  private static Vector split(String string) {
    Vector result = new Vector();

    int splitIndex = 0;

    for(int i = 0; i < string.length(); i++) {
      // A period splits only if another character follows and that character is not a comma, so
      // "Hi, you." gives "Hi,", " " and "you.".
      if(string.charAt(i) == ' ' || string.charAt(i) == '\n' || string.charAt(i) == ',' || string.charAt(i) == '@' || (string.charAt(i) == '.' && i + 1 < string.length() && string.charAt(i + 1) != ',')) {
        result.addElement(string.substring(splitIndex, i + 1));
        splitIndex = i + 1;
      }
    }

    result.addElement(string.substring(splitIndex, string.length()));

    return result;
  }

  private static Vector breakLine(int width, String string, Font2 font) {
    int splitIndex = 0;
    int stringWidth;

    Vector result = new Vector();

    for(int i = 0; i <= string.length(); i++) {
      // When the text from splitIndex to i first exceeds width, all of it but the last character
      // becomes a line, and the next line starts at that character.
      if((stringWidth = font.stringWidth(string.substring(splitIndex, i))) > width) {
        result.addElement(string.substring(splitIndex, i - 1));
        splitIndex = i - 1;
      }
    }

    result.addElement(string.substring(splitIndex, string.length()));

    return result;
  }

  public static String[] wrap(int width, String string, Font2 font) {
    Vector words = split(string);
    Vector result = new Vector();

    String line = "";
    int lastIndex = 0;
    boolean linelessSplit = false;

    for(int i = 0; i < words.size(); i++) {
      int stringWidth;
      String word = (String) words.elementAt(i);

      if((stringWidth = font.stringWidth(line + word)) > width) {
        if(linelessSplit == false) {
          Vector fragment = breakLine(width, line + word, font);

          for(int j = 0; j < fragment.size() - 1; j++) {
            result.addElement(((String) fragment.elementAt(j)).trim());
          }

          line = (String) fragment.elementAt(fragment.size() - 1);

          linelessSplit = true;
        }
        else {
          result.addElement(line.trim());
          line = "";

          // Retries the same word on an empty line; if it still overflows, breakLine cuts it.
          i--;
          linelessSplit = false;
        }
      }
      else {
        line += word;

        linelessSplit = true;
      }

      // A line ending in a newline, whole or the last piece of a cut, forces a line break, and
      // the newline is dropped from the output.
      if(line.length() > 0 && line.charAt(line.length() - 1) == '\n') {
        result.addElement(line.substring(0, line.length() - 1).trim());
        line = "";

        linelessSplit = false;
      }
    }

    // The last line is always added, so empty input yields one empty line.
    result.addElement(line.trim());

    String[] lineArray = new String[result.size()];

    for(int i = 0; i < result.size(); i++) {
      lineArray[i] = (String) result.elementAt(i);
    }

    return lineArray;
  }

  private TextWrapper() {
  }
}
