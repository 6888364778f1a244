/*
 * Starts the game through Solitaire.main, finds the window it opens, and reaches the game's
 * private piles, labels and timers by reflection. Each test arranges cards with put, then drives
 * the game's own mouse listeners or Deal menu item, and checks pile contents, the status label or
 * painted pixels. Every change to piles and every event runs on the Swing event thread through
 * edt, so the game never sees a half-made move. Each test gets a fresh window, which is disposed
 * afterwards.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

//
// The game as a user starts it (Solitaire.main), driven through its own mouse listeners and menu.
// Suites: 0 club, 1 diam, 2 heart, 3 spade. Faces: 0 is the ace, 12 the king.
//

class SolitaireTest
{
    /**
     * Set anew by start for every test; panel is the game's drawingPanel, the component that
     * receives all synthetic mouse events.
     */
    private JFrame frame;
    private Solitaire game;
    private JPanel panel;

    /**
     * RGB colours as pixel returns them, with the alpha byte masked off.
     */
    private static final int WHITE = 0xffffff, BACK = 0x1f3f8f, GREEN = 0x008000;
    private static final int TABLE_X = 110, TABLE_Y = 400;     // between two layout columns
    /**
     * Panel coordinates: TOP_Y with DRAW_X or DISCARD_X hits the draw or discard pile; LAYOUT_Y
     * with layoutX(i) hits layout pile i; TOP_Y with finalX(i) hits final pile i.
     */
    private static final int LAYOUT_Y = 170, TOP_Y = 55, DRAW_X = 45, DISCARD_X = 140;

    ///////////////////////////////////////////////////////////////////////
    // Start and helpers
    ///////////////////////////////////////////////////////////////////////

    @BeforeEach
    void start () throws Exception
    {
        Solitaire.main (new String [0]);
        // Windows from earlier tests are disposed and so no longer displayable, which leaves this
        // test's window as the match.
        for (Frame f : Frame.getFrames ())
            if (f.isDisplayable () && f instanceof JFrame)
                frame = (JFrame) f;
        // The content pane's first child is the game itself, which owns the menu bar and the
        // private fields read below.
        game = (Solitaire) frame.getContentPane ().getComponent (0);
        panel = (JPanel) get ("drawingPanel");
    }

    @AfterEach
    void stop () throws Exception
    {
        // Disposing frees the window so the next test's search in start cannot find it.
        edt (() -> frame.dispose ());
    }

    /**
     * Opens a private Solitaire field for reading and writing; the tests also use it to set
     * startTime directly.
     */
    private static Field field (String name) throws Exception
    {
        Field field = Solitaire.class.getDeclaredField (name);
        field.setAccessible (true);
        return field;
    }

    private Object get (String name) throws Exception
    {
        return field (name).get (game);
    }

    private Pile pile (String name) throws Exception
    {
        return (Pile) get (name);
    }

    private Pile layout (int i) throws Exception
    {
        return ((Pile []) get ("layoutPile")) [i];
    }

    private Pile fin (int i) throws Exception
    {
        return ((Pile []) get ("finalPile")) [i];
    }

    /**
     * Fixed order of all 13 piles: draw, discard, layout 0 to 6, final 0 to 3. put and table both
     * rely on it covering every card.
     */
    private List<Pile> piles () throws Exception
    {
        List<Pile> piles = new ArrayList<Pile> ();
        piles.add (pile ("drawPile"));
        piles.add (pile ("discardPile"));
        for (int i = 0; i < 7; i++)
            piles.add (layout (i));
        for (int i = 0; i < 4; i++)
            piles.add (fin (i));
        return piles;
    }

    private interface Step
    {
        void run () throws Exception;
    }

    /**
     * invokeAndWait blocks until the step has run. A checked exception is wrapped so the Runnable
     * can throw it, and invokeAndWait reports it to the caller, so the test fails.
     */
    private void edt (Step step) throws Exception
    {
        SwingUtilities.invokeAndWait (() -> {
            try {
                step.run ();
            }
            catch (Exception e) {
                throw new RuntimeException (e);
            }
        });
    }

    // Moves the card of that face and suite from wherever it is onto the top of a pile

    private Card put (Pile pile, int face, int suite, boolean faceup) throws Exception
    {
        // A one-element array lets the lambda hand the card back to this method.
        Card found[] = new Card [1];
        edt (() -> {
            for (Pile p : piles ())
                for (Card card : p.cards)
                    if (card.face == face && card.suite == suite)
                        found [0] = card;
            for (Pile p : piles ())
                p.cards.removeElement (found [0]);
            found [0].faceup = faceup;
            pile.cards.addElement (found [0]);
        });
        return found [0];
    }

    // Paints the table, which lays out the cards, as the user sees it before acting

    private void paintTable () throws Exception
    {
        edt (() -> panel.paintImmediately (0, 0, panel.getWidth (), panel.getHeight ()));
    }

    private void mouse (int id, int x, int y) throws Exception
    {
        // Card x and y are set by painting, so each event is preceded by a repaint and hits where
        // the cards are now drawn.
        paintTable ();
        edt (() -> {
            // The button counts as held during press and drag and as released on release, as in a
            // real drag.
            int modifiers = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
            panel.dispatchEvent (new MouseEvent (panel, id, System.currentTimeMillis (), modifiers,
                    x, y, 1, false, MouseEvent.BUTTON1));
        });
    }

    private void drag (int x1, int y1, int x2, int y2) throws Exception
    {
        mouse (MouseEvent.MOUSE_PRESSED, x1, y1);
        mouse (MouseEvent.MOUSE_DRAGGED, x2, y2);
        mouse (MouseEvent.MOUSE_RELEASED, x2, y2);
    }

    /**
     * Grabs the card 10 pixels inside its top-left corner; a card with others above it carries
     * them along, as the run tests show.
     */
    private void drag (Card card, int x2, int y2) throws Exception
    {
        paintTable ();
        drag (card.x + 10, card.y + 10, x2, y2);
    }

    private void click (int x, int y) throws Exception
    {
        // A click is a drag that ends where it began; this is how the draw pile is clicked and a
        // face-down top turned up.
        drag (x, y, x, y);
    }

    private static int layoutX (int i)
    {
        // Columns are 96 pixels apart: layoutX(0) is 55 and layoutX(1) is 151, so TABLE_X of 110
        // lies between them.
        return 55 + 96 * i;
    }

    private static int finalX (int i)
    {
        return 343 + 96 * i;
    }

    private int pixel (int x, int y) throws Exception
    {
        // Paints into a fresh off-screen image, so the colours checked are exactly what paint
        // draws, with no screen capture.
        BufferedImage image = new BufferedImage (panel.getWidth (), panel.getHeight (),
                BufferedImage.TYPE_INT_RGB);
        edt (() -> panel.paint (image.getGraphics ()));
        return image.getRGB (x, y) & 0xffffff;
    }

    private String status () throws Exception
    {
        return ((javax.swing.JLabel) get ("statusLabel")).getText ();
    }

    private void deal () throws Exception
    {
        JMenu menu = game.getJMenuBar ().getMenu (0);
        edt (() -> menu.getItem (0).doClick ());
    }

    /**
     * The cards go to the draw pile, not away, so the table still holds all 52 cards.
     */
    private void emptyLayoutPile0 () throws Exception
    {
        edt (() -> {
            pile ("drawPile").cards.addAll (layout (0).cards);
            layout (0).cards.clear ();
        });
    }

    private static List<Integer> codes (Pile pile)
    {
        List<Integer> codes = new ArrayList<Integer> ();
        // Gives each card a unique code from 0 to 51; the 5 of hearts, face 4 and suite 2, is 4 *
        // 4 + 2 = 18.
        for (Card card : pile.cards)
            codes.add (card.face * 4 + card.suite);
        return codes;
    }

    /**
     * A snapshot of every pile in piles order, so two snapshots are equal only if no card moved.
     */
    private List<List<Integer>> table () throws Exception
    {
        List<List<Integer>> table = new ArrayList<List<Integer>> ();
        for (Pile p : piles ())
            table.add (codes (p));
        return table;
    }

    ///////////////////////////////////////////////////////////////////////
    // Playing a game
    ///////////////////////////////////////////////////////////////////////

    @Test
    void startOpensTheDealtGameWindow () throws Exception
    {
        assertEquals ("Solitaire", frame.getTitle ());
        assertEquals (JFrame.EXIT_ON_CLOSE, frame.getDefaultCloseOperation ());
        JMenu menu = game.getJMenuBar ().getMenu (0);
        assertEquals ("Game", menu.getText ());
        assertEquals ("Deal", menu.getItem (0).getText ());
        assertEquals ("Exit", menu.getItem (2).getText ());
        assertTrue (status ().matches ("Time: \\d+"));
        assertEquals (GREEN, pixel (5, 5));
        // 52 cards minus the 1 + 2 + ... + 7 = 28 dealt to the layout piles leaves 24.
        assertEquals (24, pile ("drawPile").cards.size ());
    }

    @Test
    void dealFromTheMenuLaysOutAFreshShuffledGame () throws Exception
    {
        List<Integer> firstDraw = codes (pile ("drawPile"));
        click (DRAW_X, TOP_Y);
        put (fin (0), 0, 0, true);
        // The clock is set back 5 seconds, so a deal that did not reset it would not show 0.
        field ("startTime").set (game, System.currentTimeMillis () - 5000);

        deal ();

        HashSet<Integer> all = new HashSet<Integer> ();
        int count = 0;
        for (Pile p : piles ()) {
            all.addAll (codes (p));
            count += p.cards.size ();
        }
        assertEquals (52, count);
        assertEquals (52, all.size ());
        for (int i = 0; i < 7; i++) {
            assertEquals (i + 1, layout (i).cards.size ());
            // Only the last card of each layout pile, index i, is face up.
            for (int j = 0; j <= i; j++)
                assertEquals (j == i, layout (i).cards.elementAt (j).faceup);
        }
        assertEquals (24, pile ("drawPile").cards.size ());
        // Compares the draw pile before and after the deal to show the deck was shuffled again.
        assertNotEquals (firstDraw, codes (pile ("drawPile")));
        assertEquals (0, pile ("discardPile").cards.size ());
        for (int i = 0; i < 4; i++)
            assertEquals (0, fin (i).cards.size ());
        // Waits long enough for the clock label to be refreshed.
        Thread.sleep (700);
        assertEquals ("Time: 0", status ());
    }

    @Test
    void drawTurnsCardsUpAndRecyclesThemInTheSameOrder () throws Exception
    {
        Pile draw = pile ("drawPile"), discard = pile ("discardPile");
        List<Card> firstPass = new ArrayList<Card> ();
        for (int i = 0; i < 24; i++) {
            Card top = draw.cards.lastElement ();
            click (DRAW_X, TOP_Y);
            assertSame (top, discard.cards.lastElement ());
            assertTrue (top.faceup);
            firstPass.add (top);
        }
        assertEquals (0, draw.cards.size ());

        // The click on the empty draw pile turns the 24 discards back face down and also draws one
        // card, leaving 23.
        click (DRAW_X, TOP_Y);
        assertEquals (23, draw.cards.size ());
        for (Card card : draw.cards)
            assertFalse (card.faceup);
        for (int i = 0; i < 23; i++)
            click (DRAW_X, TOP_Y);
        // Drawing through again gives the discards in the first-pass order.
        assertEquals (firstPass, discard.cards);
    }

    @Test
    void discardTopCardPlaysOntoALayoutPileOrReturns () throws Exception
    {
        Pile discard = pile ("discardPile");
        put (layout (0), 4, 2, true);                       // 5 of hearts
        Card four = put (discard, 3, 0, true);              // 4 of clubs
        // The black 4 of clubs goes onto the red 5 of hearts, one face lower.
        drag (DISCARD_X, TOP_Y, layoutX (0), LAYOUT_Y);
        assertSame (four, layout (0).cards.lastElement ());
        assertFalse (discard.cards.contains (four));

        Card nine = put (discard, 8, 1, true);
        // Dropped on empty table, the 9 of diamonds goes back to the discard pile.
        drag (DISCARD_X, TOP_Y, TABLE_X, TABLE_Y);
        assertSame (nine, discard.cards.lastElement ());
    }

    @Test
    void runsMoveBetweenLayoutPilesAndKingsFillEmptyOnes () throws Exception
    {
        Card five = put (layout (1), 4, 2, true);           // 5 of hearts
        Card four = put (layout (2), 3, 0, true);           // 4 of clubs
        Card three = put (layout (2), 2, 1, true);          // 3 of diamonds
        int size = layout (1).cards.size ();
        // Dragging the 4 also carries the 3 above it; the 5 sits at index size - 1, with the run
        // after it.
        drag (four, layoutX (1), LAYOUT_Y);
        assertEquals (List.of (five, four, three), layout (1).cards.subList (size - 1, size + 2));
        assertFalse (layout (2).cards.contains (four) || layout (2).cards.contains (three));

        emptyLayoutPile0 ();
        Card king = put (layout (3), 12, 3, true);
        Card queen = put (layout (3), 11, 2, true);
        // The king takes the queen above it into the empty pile 0.
        drag (king, layoutX (0), LAYOUT_Y);
        assertEquals (List.of (king, queen), layout (0).cards);
    }

    @Test
    void clickTurnsUpAFaceDownLayoutTop () throws Exception
    {
        Card top = layout (1).cards.lastElement ();
        edt (() -> top.faceup = false);
        // A drag that starts and ends on the face-down top only turns it up; the card does not
        // move.
        drag (top, top.x + 10, top.y + 10);
        assertTrue (top.faceup);
        assertSame (top, layout (1).cards.lastElement ());
        assertEquals (2, layout (1).cards.size ());
    }

    @Test
    void finalPilesBuildFromTheAceUpBySuite () throws Exception
    {
        Card ace = put (pile ("discardPile"), 0, 3, true);
        // The ace of spades starts empty final pile 0; the 2 of spades then follows it.
        drag (DISCARD_X, TOP_Y, finalX (0), TOP_Y);
        Card two = put (pile ("discardPile"), 1, 3, true);
        drag (DISCARD_X, TOP_Y, finalX (0), TOP_Y);
        assertEquals (List.of (ace, two), fin (0).cards);
    }

    @Test
    void finalTopCardGoesBackToALayoutPileOrReturns () throws Exception
    {
        Card ace = put (fin (0), 0, 3, true);
        Card two = put (fin (0), 1, 3, true);
        put (layout (1), 2, 2, true);                       // 3 of hearts
        // The black 2 of spades leaves final pile 0 for the red 3 of hearts.
        drag (finalX (0), TOP_Y, layoutX (1), LAYOUT_Y);
        assertSame (two, layout (1).cards.lastElement ());
        assertEquals (List.of (ace), fin (0).cards);

        // The ace is dragged to empty table and goes back to final pile 0.
        drag (finalX (0), TOP_Y, TABLE_X, TABLE_Y);
        assertEquals (List.of (ace), fin (0).cards);
    }

    @Test
    void clockShowsWholeSecondsSinceTheDeal () throws Exception
    {
        assertEquals ("Time: 0", status ());
        // 3 seconds plus the 700 ms wait gives about 3.7 seconds, shown as 3, so the clock
        // truncates to whole seconds.
        field ("startTime").set (game, System.currentTimeMillis () - 3000);
        Thread.sleep (700);
        assertEquals ("Time: 3", status ());
    }

    @Test
    void lastCardOnTheFinalPilesScattersTheCardsUntilTheNextDeal () throws Exception
    {
        // Fills the final piles with all 52 cards; the king of spades is then taken back to the
        // discard pile so the last move completes them.
        for (int suite = 0; suite < 4; suite++)
            for (int face = 0; face < 13; face++)
                put (fin (suite), face, suite, true);
        put (pile ("discardPile"), 12, 3, true);
        drag (DISCARD_X, TOP_Y, finalX (3), TOP_Y);

        Thread victory = (Thread) get ("victoryThread");
        assertNotNull (victory);
        String held = status ();
        // After the wait all 52 cards are in victoryPile and at least one has left y = 25, while
        // the status text has stopped changing.
        Thread.sleep (1200);
        Pile victoryPile = pile ("victoryPile");
        assertEquals (52, victoryPile.cards.size ());
        boolean scattered = false;
        for (Card card : victoryPile.cards)
            scattered |= card.y != 25;
        assertTrue (scattered);
        assertEquals (held, status ());

        // A new deal must end the victory thread within the 1 second join.
        deal ();
        victory.join (1000);
        assertFalse (victory.isAlive ());
    }

    @Test
    void tableShowsFacesBacksAndDraggedCardsThroughTheBuffer () throws Exception
    {
        for (Pile p : piles ())
            for (Card card : p.cards)
                assertTrue (card.image != null && card.backImage != null);
        assertEquals (WHITE, pixel (60, 190));              // face-up top of layout pile 0
        assertEquals (BACK, pixel (70, 100));               // face-down top of the draw pile
        // Pixel (35, 100) is expected to be the black outline of the draw pile.
        assertEquals (0, pixel (35, 100));                  // its outline

        Card top = layout (6).cards.lastElement ();
        paintTable ();
        mouse (MouseEvent.MOUSE_PRESSED, top.x + 10, top.y + 10);
        // The dragged top of layout pile 6 is drawn over the draw pile, so the face colour shows
        // where the back was.
        mouse (MouseEvent.MOUSE_DRAGGED, 45, 45);
        assertEquals (WHITE, pixel (70, 100));              // above the draw pile
        mouse (MouseEvent.MOUSE_RELEASED, TABLE_X, TABLE_Y);

        edt (() -> {
            // Growing the window makes the panel larger; after the repaint offImage must match the
            // panel's new width.
            frame.setSize (frame.getWidth () + 100, frame.getHeight () + 50);
            frame.validate ();
        });
        paintTable ();
        assertEquals (panel.getWidth (), ((java.awt.Image) get ("offImage")).getWidth (null));
    }

    ///////////////////////////////////////////////////////////////////////
    // Rules of the moves
    ///////////////////////////////////////////////////////////////////////

    @Test
    void layoutPilesRefuseWrongColourFaceAndNonKings () throws Exception
    {
        Pile discard = pile ("discardPile");
        Card five = put (layout (1), 4, 2, true);           // 5 of hearts
        // The 4 of diamonds is red like the 5 of hearts; the 3 of clubs is black but two faces
        // lower.
        int[][] refused = { { 3, 1 }, { 2, 0 } };           // 4 of diamonds, 3 of clubs
        for (int[] card : refused) {
            Card moving = put (discard, card [0], card [1], true);
            drag (DISCARD_X, TOP_Y, layoutX (1), LAYOUT_Y);
            assertSame (moving, discard.cards.lastElement ());
            assertSame (five, layout (1).cards.lastElement ());
        }

        emptyLayoutPile0 ();
        // An empty layout pile takes only a king, so a queen is refused.
        Card queen = put (discard, 11, 0, true);
        drag (DISCARD_X, TOP_Y, layoutX (0), LAYOUT_Y);
        assertSame (queen, discard.cards.lastElement ());
        assertEquals (0, layout (0).cards.size ());
    }

    @Test
    void finalPilesRefuseWrongSuitFaceAndRuns () throws Exception
    {
        Pile discard = pile ("discardPile");
        Card ace = put (fin (0), 0, 3, true);               // ace of spades
        // 2 of hearts and 3 of spades onto the ace, 2 of diamonds onto an empty final pile
        int[][] refused = { { 1, 2, 0 }, { 2, 3, 0 }, { 1, 1, 1 } };
        for (int[] card : refused) {
            Card moving = put (discard, card [0], card [1], true);
            drag (DISCARD_X, TOP_Y, finalX (card [2]), TOP_Y);
            assertSame (moving, discard.cards.lastElement ());
            assertEquals (List.of (ace), fin (0).cards);
            assertEquals (0, fin (1).cards.size ());
        }

        // Grabbing the ace also carries the 2 of spades above it, and final piles take no runs, so
        // both stay.
        Card run = put (layout (2), 0, 1, true);            // ace of diamonds, 2 of spades above
        put (layout (2), 1, 3, true);
        drag (run, finalX (1), TOP_Y);
        assertEquals (0, fin (1).cards.size ());
        assertSame (run, layout (2).cards.elementAt (layout (2).cards.size () - 2));
    }

    @Test
    void pressOnEmptyTableChangesNothing () throws Exception
    {
        List<List<Integer>> before = table ();
        // A click where no pile is must leave all 13 piles as they were and nothing in movingPile.
        click (TABLE_X, TABLE_Y);
        assertEquals (before, table ());
        assertEquals (0, pile ("movingPile").cards.size ());
    }
}
