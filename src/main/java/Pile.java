import java.awt.Color;
import java.awt.Graphics;
import java.util.Vector;

//
// Set of cards.
//

class Pile 
{

	// Members

	public Vector<Card> cards = new Vector<Card>();

	public Solitaire solitaire;
	public int x, y;
	/**
	 * One of SMALL, MEDIUM, LARGE or VICTORY. Only MEDIUM and LARGE fan their cards in
	 * layoutCards.
	 */
	public int type;
	public boolean visible = true;

	// Constants

	public static final int width = 71;
	public static final int height = 96;

	// Pile types

	public static final int SMALL = 0;			// Final
	public static final int MEDIUM = 1;			// Draw, discard
	public static final int LARGE = 2;			// Layout
	public static final int VICTORY = 3;		// Only cards

	/**
	 * A MEDIUM pile offsets only its first cards, so at most three distinct positions show.
	 */
	public static final int MEDIUM_MAX_VISIBLE_CARDS = 3;
	public static final int MEDIUM_DX = 5;
	public static final int MEDIUM_DY = 5;

	public static final int LARGE_FACEUP_DY = 25;
	public static final int LARGE_FACEDOWN_DY = 5;

	///////////////////////////////////////////////////////////////////////
	// Construction
	///////////////////////////////////////////////////////////////////////

	public Pile ()
	{
	}

	public Pile (Solitaire solitaire, int x, int y, int type)
	{
		// Store parent

		this.solitaire = solitaire;

		// Store

		this.x = x;
		this.y = y;
		this.type = type;
	}

	///////////////////////////////////////////////////////////////////////
	// Painting
	///////////////////////////////////////////////////////////////////////

	//
	// Paint self
	//

	public void paint (Graphics g)
	{
		// Exit if not visible

		if (!visible)
			return;

		// Paint container

		if (type != VICTORY) {
			g.setColor (Color.black);
			g.drawRoundRect (x, y, width, height, 5, 5);
			// Layout runs on every paint so the cards follow the pile's own x and y, as when the
			// moving pile is dragged. VICTORY skips it so the cards keep the positions the victory
			// thread gives them.
			layoutCards ();
		}

		// Paint children

		for (int i = 0; i < cards.size (); i++)
			cards.elementAt (i).paint (g);
	}

	///////////////////////////////////////////////////////////////////////
	// Layout
	///////////////////////////////////////////////////////////////////////

	//
	// Layout cards within this pile
	//

	public void layoutCards ()
	{
		int xn = x, yn = y;

		for (int i = 0; i < cards.size (); i++) {
			Card card = cards.elementAt (i);

			card.x = xn;
			card.y = yn;

			if (type == MEDIUM) {
				// Cards 0 and 1 step by 5 px, and every card from index 2 on sits at (x+10, y+10).
				if (i < MEDIUM_MAX_VISIBLE_CARDS - 1) {
					xn += MEDIUM_DX;
					yn += MEDIUM_DY;
				}
			}
			else if (type == LARGE) {
				// A face-up card leaves 25 px of itself showing and a face-down card 5 px. Two
				// face-down cards and one face-up card land at y, y+5 and y+10.
				if (card.faceup)
					yn += LARGE_FACEUP_DY;
				else
					yn += LARGE_FACEDOWN_DY;
			}
		}
	}

	///////////////////////////////////////////////////////////////////////
	// Input Events
	///////////////////////////////////////////////////////////////////////

	//
	// Return TRUE if point is within this pile
	//

	public boolean selected (int x, int y)
	{
		// Check pile frame

		if (x > this.x && x < this.x + width && 
			y > this.y && y < this.y + height) 
			return true;

		// Check cards in pile

		for (int i = 0; i < cards.size (); i++)
			if (cards.elementAt (i).selected (x, y))
				return true;

		// Not found

		return false;
	}

	///////////////////////////////////////////////////////////////////////
	// Shuffling
	///////////////////////////////////////////////////////////////////////

	//
	// Shuffle
	//

	public void shuffle ()
	{
		// Create array of available cards

		Vector<Card> cards = new Vector<Card> ();

		// The working copy is emptied by the draw-out loop below while this.cards keeps its order
		// until it is replaced.
		for (int i = 0; i < this.cards.size (); i++)
			cards.addElement (this.cards.elementAt (i));

		// Create new list

		Vector<Card> cardsNew = new Vector<Card> ();

		while (cards.size () > 0) {
			// Math.random() is below 1, so the index is always in [0, size-1], and each pick is
			// uniform among the cards still left.
			int i = (int) (Math.random () * cards.size ());
			Card card = cards.elementAt (i);
			cards.removeElement (card);
			cardsNew.addElement (card);
		}

		// Store

		this.cards = cardsNew;
	}

} // End pile class
