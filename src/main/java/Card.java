import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

//
// A single playing card.
//

class Card 
{

	// Faces

	public static final String faces[] = { 
		"a", "2", "3", "4", "5", "6", "7", "8", "9", "10", "j", "q", "k" 
	};

	// Suites

	public static final String suites[] = {
		"club", "diam", "heart", "spade"
	};

	// Colors

	public static final Color colors[] = {
		Color.black, Color.red, Color.red, Color.black
	};

	// Filenames

	public static final String filenames[] = {
		"club.gif", "diamond.gif", "heart.gif", "spade.gif"
	};

	// Members

	public Solitaire solitaire;						// Parent

	/**
	 * face indexes Card.faces (0 is "a", 12 is "k") and suite indexes suites and colors, so both
	 * must stay within those array bounds.
	 */
	public int face;							// Face number index
	public int suite;
	public Color color;
	public Image image;
	public Image backImage;

	// Public members

	public boolean faceup = false;				// Showing this card's face?

	// Public variables

	public int x = 0;
	public int y = 0;

	// Constants

	public static final int width = 71;
	public static final int height = 96;

	///////////////////////////////////////////////////////////////////////
	// Construction
	///////////////////////////////////////////////////////////////////////

	public Card (Solitaire solitaire, int face, int suite)
	{
		// Store parent reference

		this.solitaire = solitaire;

		// Store face/suite index

		this.face = face;
		this.suite = suite;

		// Load color and images

		this.color = colors [suite];
		// The resource name joins the suite prefix and the face, so suite 1 with face 10 asks for
		// "diamj.gif". getImage yields null when the resource cannot be read.
		this.image = solitaire.getImage (suites [suite] + faces [face] + ".gif");
		this.backImage = solitaire.getImage ("Back.gif");
	}

	///////////////////////////////////////////////////////////////////////
	// Painting
	///////////////////////////////////////////////////////////////////////

	//
	// Paint self
	//

	public void paint (Graphics g)
	{
		// A null image leaves a face-up card undrawn, while a face-down card still gets its
		// outline.
		if (faceup) {
			if (image != null)
				g.drawImage (image, x, y, width, height, solitaire);
		}
		else {
			if (backImage != null)
				g.drawImage (backImage, x, y, width, height, solitaire);
			g.setColor (Color.black);
			g.drawRect (x, y, width, height);
		}
	}

	///////////////////////////////////////////////////////////////////////
	// Input Events
	///////////////////////////////////////////////////////////////////////

	//
	// Return TRUE if point is within this card
	//

	public boolean selected (int x, int y)
	{
		// Strict comparisons leave out the edge pixels, so a point with x == this.x misses the
		// card.
		if (x > this.x && x < this.x + width && 
			y > this.y && y < this.y + height) 
			return true;
		return false;
	}


} // End card class
