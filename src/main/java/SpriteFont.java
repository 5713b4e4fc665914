/*
 * Draws bitmap text from glyph strips. The constructor reads a character-to-frame table and
 * per-frame widths from a resource, loadSprite adds named strip images cut into frames of that
 * size, and selectSprite chooses which strip later drawing uses. drawText paints glyphs left to
 * right, and measureText reuses it without painting. drawWrapped splits text into words and places
 * each one through layoutWords, wrapping at the box width and stopping at its height.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteFont {
	private Hashtable charMap = null;
	private int frameWidth, lineHeight;
	private int defaultGlyph = -1;
	private int[] glyphWidths;
	private Sprite currentSprite = null;
	private Hashtable sprites = null;
	
	/**
	 * Resource layout: frame width, line height and default frame as single bytes; an int count of
	 * (char, frame byte) pairs; then a byte count followed by that many width bytes, indexed by
	 * frame.
	 */
	public SpriteFont(int resourceIndex) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Main.loadResource(resourceIndex)));
		
		charMap = new Hashtable(80);
		sprites = new Hashtable(3);
		
		frameWidth = in.read();
		lineHeight = in.read();
		defaultGlyph = in.read();
		int tmp = in.readInt();
		
		for(int i = 0; i < tmp; i++) {
			char key = in.readChar();
			int value = in.read();
			charMap.put(new Character(key), new Integer(value));
		}
		
		glyphWidths = new int[in.read()];
		for(int i = 0; i < glyphWidths.length; i++) {
			glyphWidths[i] = in.read();
		}
	}
	
	public final void loadSprite(String spriteId, int resourceIndex) throws IOException {
		byte[] data = Main.loadResource(resourceIndex);
		Image image = Image.createImage(data, 0, data.length);
		
		Sprite sprite = new Sprite(image, frameWidth, lineHeight);
		
		sprites.put(spriteId, sprite);
		
		// The first loaded sprite becomes current, so text draws without a selectSprite call.
		if(currentSprite == null) selectSprite(spriteId);
	}
	
	public final int drawText(Graphics g, int x, int y, String text) {
		if(currentSprite == null || text == null) return x;
		
		for(int i = 0; i < text.length(); i++) {
			Integer tmp = (Integer) charMap.get(new Character(text.charAt(i)));
			// Characters missing from the table use the default frame.
			int idx = (tmp == null) ? defaultGlyph : tmp.intValue();
			// With a null Graphics only the advance is summed, which is how measureText works.
			if(g != null) {
				currentSprite.setFrame(idx);
				currentSprite.setPosition(x, y);
				currentSprite.paint(g);
			}
			x += glyphWidths[idx];
		}
		
		return x;
	}
	
	public final int measureText(String text) {
		return drawText(null, 0, 0, text);
	}
	
	// returns {end x, end y, glyphs placed}; end x and y stay -1 when the height runs out
	private int[] layoutWords(Graphics g, int[] indices, int maxWidth, int maxHeight, int wordLength, int x, int y) {
		int[] response = {-1, -1, 0};
		int dx = 0;
		int dy = 0;
		
		for(int j = 0; j < wordLength; j++) {
			int wl = glyphWidths[indices[j]];
			// dx counts from the word's start, so a break only happens inside a word wider than
			// the whole box: with width 100 and 8-pixel glyphs, the 13th glyph moves to the next
			// line.
			if(dx + wl > maxWidth) {
				dx = 0;
				dy += lineHeight;
				if(dy >= maxHeight - 1) return response;
			}
			if(g != null) {
				currentSprite.setFrame(indices[j]);
				currentSprite.setPosition(x + dx, y + dy);
				currentSprite.paint(g);
			}

			dx += wl;
			response[2]++;
		}

		response[0] = x + dx;
		response[1] = y + dy;
		return response;
	}
	
	public final int drawWrapped(Graphics g, int x, int y, int width, int height, String text) {
		if(currentSprite == null) return y;
		
		// The added newline sends the last word through the newline branch.
		text += "\n";
		
		char ch;
		
		int wordWidth = 0;
		int wordLength = 0;
		int[] wordIndices = new int[text.length()];
		
		int linePos = x, yy = y;
		int h;
		
		for(int i = 0; i < text.length(); i++) {
			ch = text.charAt(i);
			
			if(ch == '\r') continue;
			
			switch(ch) {
				case '\n':
					// Returns the index of the first character not drawn, so a caller can continue
					// from there; if everything fits, it returns the original length.
					if(linePos + wordWidth > x + width) {
						linePos = x;
						yy += lineHeight;
						if(yy >= y + height) return i - wordLength;
					}

					h = height - (yy - y);
					int[] wordRes = layoutWords(g, wordIndices, width, h, wordLength, linePos, yy);
					if(wordRes[1] == -1) return i - (wordLength - wordRes[2]);
					yy = wordRes[1];
					wordLength = 0;
					wordWidth = 0;
					linePos = x;
					yy += lineHeight;
					if(yy >= y + height) return i + 1;
				break;
				default:
					Integer tmp = (Integer) charMap.get(new Character(ch));
					
					int index = (tmp == null) ? defaultGlyph : tmp.intValue();
					int cw = glyphWidths[index];
					
					wordWidth += cw;
					
					wordIndices[wordLength] = index;
					wordLength++;
					
					// A space ends a word and is kept as its last glyph; other characters only
					// collect.
					if(ch != ' ') break;
					
					// Moves to a new line first if the word, not counting its space, overflows
					// what is left of the line.
					if(linePos + wordWidth - cw > x + width) {
						linePos = x;
						yy += lineHeight;
						if(yy >= y + height) return i - wordLength + 1;
					}

					h = height - (yy - y);
					wordRes = layoutWords(g, wordIndices, width, h, wordLength, linePos, yy);
					if(wordRes[0] == -1) return i - (wordLength - wordRes[2] - 1);
					linePos = wordRes[0];
					yy = wordRes[1];
					wordLength = 0;
					wordWidth = 0;
				break;			
			}

		}
		
		// Everything fitted, so this is the length of the text as passed in.
		return text.length() - "\n".length();
	}
	
	public final int getLineHeight() {
		return lineHeight;
	}
	
	public final boolean selectSprite(String spriteId) {
		Sprite spr = (Sprite) sprites.get(spriteId);
		if(spr == null) return false;
		currentSprite = spr;
		return true;
	}
}
