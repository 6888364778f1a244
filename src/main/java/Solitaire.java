import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.imageio.ImageIO;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * run serves both the clock thread and the victory thread, told apart by comparing the current
 * thread with victoryThread.
 */
public class  Solitaire extends JApplet implements MouseListener, MouseMotionListener, Runnable
{

    //
    // Main - run as standalone app.
    //

    public static void main (String args[]) 
    {
        JFrame frame = new JFrame ();

        Solitaire applet = new Solitaire ();
        // With no applet host, init is called by hand. It deals and starts the clock thread.
        applet.init ();
        frame.getContentPane ().add (applet);

        frame.pack ();
        frame.setTitle ("Solitaire");
        // The clock thread never ends, so closing the window ends the program, as Exit does.
        frame.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
        frame.setLocationRelativeTo (null);
        frame.setVisible (true);
    }

    //
    // Members
    //

    // Swing

    private JPanel drawingPanel;

    // Piles

    private Pile drawPile, discardPile;
    private Pile layoutPile[] = new Pile [7];
    private Pile finalPile[] = new Pile [4];

    // Dragging support

    private Card movingCard;
    private Pile movingPile;
    private Pile movingReturnPile;

    private Pile victoryPile;

    /**
     * The pointer's offset from the grabbed card's top-left corner, so the dragged pile keeps the
     * same grip point under the pointer.
     */
    private int movingDx, movingDy;

    private long startTime;

    // Components

    private JLabel statusLabel;

    // Offscreen bitmap for flicker free updates.

    private Image offImage;
    private Graphics offGraphics;
    private int lastWidth;
    private int lastHeight;

    // Constants

    private static final Color darkGreen = new Color (0, 128, 0);

    private static final int border = 25;
    /**
     * (71 + 25) * 7 + 25 = 697 px: seven layout columns with a border before each and one after.
     */
    private int preferredWidth = (Card.width + border) * layoutPile.length + border;
    /**
     * 96*2 + 3*25 + 12*25 + 5*7 = 602 px: two card rows and borders, plus a layout pile with seven
     * face-down offsets and twelve face-up offsets below its top card.
     */
    private int preferredHeight = 
            (Card.height * 2) + 3 * border + (Card.faces.length - 1) * Pile.LARGE_FACEUP_DY
            + Pile.LARGE_FACEDOWN_DY * layoutPile.length;

    private Thread victoryThread;

    //
    // Construction
    //

    public Solitaire ()
    {
        // Set layout and create drawing panel

        setLayout (new BorderLayout ());

        drawingPanel = new JPanel () {

            //
            // Paint
            //

            @Override
            public void paint (Graphics g)
            {
                // All drawing goes through the offscreen buffer in paintChild.
                paintChild (g);
            }

            //
            // PreferredSize override
            //

            @Override
            public Dimension getPreferredSize ()
            {
                return new Dimension (preferredWidth, preferredHeight);
            }
        };
            
        add (drawingPanel, BorderLayout.CENTER);

        // Panel for score/status text

        JPanel controlPanel = new JPanel ();
        controlPanel.setLayout (new BorderLayout ());
        add (controlPanel, BorderLayout.SOUTH);

        statusLabel = new JLabel ("Time: 0");
        controlPanel.add (statusLabel, BorderLayout.EAST);        

        // Menu
        
        JMenuBar menuBar;
        JMenu menu;
        JMenuItem menuItem;
        
        //Create the menu bar.
        
        menuBar = new JMenuBar();
        setJMenuBar(menuBar);
      
        menu = new JMenu("Game");
        menuBar.add(menu);
        
        menuItem = new JMenuItem("Deal");
        menuItem.addActionListener (
            new ActionListener ()  
            {
                public void actionPerformed (ActionEvent e)
                {
                    deal ();
                }
            });
        menu.add (menuItem);
 
        menu.addSeparator();

        menuItem = new JMenuItem("Exit");
        menuItem.addActionListener (
            new ActionListener ()  
            {
                public void actionPerformed (ActionEvent e)
                {
                    System.exit (0);
                }
            });
        menu.add (menuItem);
        
        // Events

        drawingPanel.addMouseListener (this);
        drawingPanel.addMouseMotionListener (this);

    } // End general

    //
    // Init
    //

    public void init ()
    {
        // Deal cards first, so the clock thread never reads startTime before it is set

        deal ();

        // Create timer thread

        new Thread (this).start ();
    }

    //
    // Deal
    //

    public void deal ()
    {
        // Clearing the field ends the victory loop, which polls it, and returns paintChild to
        // normal drawing.
        victoryThread = null;

        // Create and shuffle the draw pile

        drawPile = new Pile (this, border, border, Pile.MEDIUM);

        // 13 faces times 4 suites gives 52 cards.
        for (int i = 0; i < Card.faces.length; i++) {
            for (int j = 0; j < Card.suites.length; j++) {
                Card card = new Card (this, i, j);
                drawPile.cards.addElement (card);
            }
        }

        drawPile.shuffle ();

        // Create discard pile

        discardPile = new Pile (this, border + Card.width + border, border, Pile.MEDIUM);

        // Deal initial layout

        for (int i = 0; i < layoutPile.length; i++) {

            // Create pile

            layoutPile[i] = new Pile (this, 
                    (Card.width + border) * i + border, Card.height + 2 * border, Pile.LARGE);

            // Move cards

            for (int j = 0; j < i + 1; j++) {

                // Move card from draw to layout

                Card card = drawPile.cards.lastElement ();
                // Cards come off the end of the draw pile. Pile i gets i+1 of them with only the
                // last face up, so 28 are dealt and 24 stay in the draw pile.
                drawPile.cards.removeElement (card);
                layoutPile[i].cards.addElement (card);

                // Turn last card face up

                if (j == i)
                    card.faceup = true;
            }
        }

        // Create final piles

        for (int i = 0; i < finalPile.length; i++) {
            // Final piles start at column 3 and sit above layout piles 3 to 6. The first one's x
            // is 96*3 + 25 = 313.
            finalPile[i] = new Pile (this, 
                    (Card.width + border) * (i + 3) + border, border, Pile.SMALL);
        }

        // Create moving pile

        movingPile = new Pile (this, 0, 0, Pile.LARGE);
        // The moving pile shows only while something is being dragged.
        movingPile.visible = false;

        // Create victory pile

        victoryPile = new Pile (this, 0, 0, Pile.VICTORY);

        // Set start timer

        startTime = System.currentTimeMillis ();

        // Repaint

        repaint ();
    }

    //
    // Paint
    //

    public void paintChild (Graphics g)
    {
        // Get drawing size

        int w = drawingPanel.getWidth ();
        int h = drawingPanel.getHeight ();

        // Recreate offscreen bitmap if size changed

        if (h != lastHeight || w != lastWidth) {

            // Create offscreen bitmap

            if (offGraphics != null) {
                offGraphics.dispose ();
            }
            // lastWidth and lastHeight start at 0, so the first paint with a nonzero size creates
            // the buffer, and any resize replaces it.
            offImage = createImage (w, h);
            offGraphics = offImage.getGraphics ();
            lastWidth = w;
            lastHeight = h;
        }    

        // Normal drawing

        if (victoryThread == null) {

            // Paint background

            offGraphics.setColor (darkGreen);
            offGraphics.fillRect (0, 0, w, h);

            // Paint piles

            drawPile.paint (offGraphics);
            discardPile.paint (offGraphics);
            for (int i = 0; i < layoutPile.length; i++)
                layoutPile[i].paint (offGraphics);
            for (int i = 0; i < finalPile.length; i++)
                finalPile[i].paint (offGraphics);
            // The moving pile is painted last so the dragged cards lie above every other pile.
            movingPile.paint (offGraphics);
        }

        // Victory drawing

        else {

            // Only paint victory pile

            victoryPile.paint (offGraphics);
        }               

        // Transfer offscreen bitmap to screen

        g.drawImage (offImage, 0, 0, this);
    }

    //
    // Mouse events
    //

    public void mousePressed (MouseEvent evt)
    {
        // Filter only left button for these events

        if (!SwingUtilities.isLeftMouseButton (evt))
            return;

        // Get coordinates

        int x = evt.getX ();
        int y = evt.getY ();

        // Check draw pile

        if (drawPile.selected (x, y)) {

            // Recycle pile if necessary

            if (drawPile.cards.size () == 0) {
                // Taking from the end of the discard pile and appending to the draw pile reverses
                // the order, so the cards come up again in the same sequence.
                while (discardPile.cards.size () > 0) {
                    Card card = discardPile.cards.lastElement ();
                    card.faceup = false;
                    discardPile.cards.removeElement (card);
                    drawPile.cards.addElement (card);
                }
            }

            // Move card to moving pile

            if (drawPile.cards.size () != 0) {

                // Get last card

                Card card = drawPile.cards.lastElement ();

                // Turn it face up and put in moving pile

                card.faceup = true;
                drawPile.cards.removeElement (card);
                movingPile.cards.addElement (card);
                // A card taken from the draw pile returns to the discard pile on release unless
                // dropped elsewhere, so a single click draws and discards.
                movingPile.visible = true;

                // Compute delta

                movingDx = x - card.x;
                movingDy = y - card.y;

                // Mark it's return pile

                movingReturnPile = discardPile;
            }
        }

        // Check discard pile

        if (discardPile.selected (x, y)) {

            // If discard pile is empty and we have cards in draw pile move one card to discard pile

            if (discardPile.cards.size () == 0 && drawPile.cards.size () > 0) {
                // On an empty discard pile, the top draw card is moved over first so the click
                // still has a card to drag.
                Card card = drawPile.cards.lastElement ();
                card.faceup = true;
                discardPile.cards.addElement (card);
                drawPile.cards.removeElement (card);
            }

            // Move card to moving pile

            if (discardPile.cards.size () != 0) {

                // Get last card

                Card card = discardPile.cards.lastElement ();

                // Turn it face up and put in moving pile

                card.faceup = true;
                discardPile.cards.removeElement (card);
                movingPile.cards.addElement (card);
                movingPile.visible = true;

                // Compute delta

                movingDx = x - card.x;
                movingDy = y - card.y;

                // Mark it's return pile

                movingReturnPile = discardPile;
            }
        }

        // Check layout pile

        for (int j = 0; j < layoutPile.length; j++) {
            if (layoutPile[j].selected (x, y)) {

                // Parse card number where slot was selected

                int i = layoutPile[j].cards.size() - 1;

                // The search runs from the top card down, so where fanned cards overlap, the one
                // drawn on top wins.
                for (; i >= 0; i--) {
                    Card card = layoutPile[j].cards.elementAt (i);

                    // Check if card clicked on

                    if (card.selected (x, y)) {

                        // Clicking the top card turns it over. A face-down card below the top
                        // cannot be grabbed, and the search goes on downward.
                        if (i == layoutPile[j].cards.size() - 1)
                            card.faceup = true;

                        // Move all cards after this one to moving pile

                        if (card.faceup) {
                            // Removing at index i shifts the rest down, so cards i to the end move
                            // over in their order.
                            while (layoutPile[j].cards.size () > i) {
                                Card movedCard = layoutPile[j].cards.elementAt (i);
                                layoutPile[j].cards.removeElement (movedCard);
                                movingPile.cards.addElement (movedCard);
                            }
                            movingPile.visible = true;

                            // Compute delta

                            movingDx = x - card.x;
                            movingDy = y - card.y;

                            // Mark it's return pile

                            movingReturnPile = layoutPile[j];

                            // Break

                            break;
                        }
                    }
                }
            }
        }

        // Check final pile

        for (int i = 0; i < finalPile.length; i++) {
            if (finalPile[i].selected (x, y)) {

                // Only remove cards, don't allow reordering

                if (finalPile[i].cards.size () == 0)
                    continue;

                // Get last card

                Card card = finalPile[i].cards.lastElement ();

                // Put in moving pile

                finalPile[i].cards.removeElement (card);
                movingPile.cards.addElement (card);
                movingPile.visible = true;

                // Compute delta

                movingDx = x - card.x;
                movingDy = y - card.y;

                // Mark it's return pile

                movingReturnPile = finalPile[i];

                // Break

                break;
            }
        }

        // Position moving pile

        movingPile.x = x - movingDx;
        // If nothing was grabbed, the moving pile is empty and the old offset only moves an empty,
        // hidden pile.
        movingPile.y = y - movingDy;

        // Paint

        repaint ();
    }

    public void mouseDragged (MouseEvent evt)
    {
        // Filter only left button for these events

        if (!SwingUtilities.isLeftMouseButton (evt))
            return;

        // Get coordinates

        int x = evt.getX ();
        int y = evt.getY ();

        // Position moving pile

        movingPile.x = x - movingDx;
        movingPile.y = y - movingDy;

        // Paint

        repaint ();
    }

    public void mouseReleased (MouseEvent evt)
    {
        // Filter only left button for these events

        if (!SwingUtilities.isLeftMouseButton (evt))
            return;

        // Get coordinates

        int x = evt.getX ();
        int y = evt.getY ();

        // Check all layout piles

        for (int i = 0; i < layoutPile.length; i++) {

            // Check if selected

            if (layoutPile[i].selected (x, y)) {
                if (movingPile.cards.size () == 0)
                    continue;

                // The first element is the bottom of the dragged run, and only it is checked
                // against the target. Comparing Card.faces entries by reference holds only for the
                // same index, since every entry differs.
                Card movingCard = movingPile.cards.firstElement ();

                // If no children allow kings only

                if (layoutPile[i].cards.size () == 0) {

                    // If kings allow transfer of all cards 

                    if (Card.faces [movingCard.face] == Card.faces [Card.faces.length - 1]) {

                        // Move all cards from moving pile to layout pile

                        while (movingPile.cards.size () > 0) {
                            // An empty layout pile accepts only a run headed by a king (index 12).
                            movingCard = movingPile.cards.firstElement ();
                            movingPile.cards.removeElement (movingCard);
                            layoutPile[i].cards.addElement (movingCard);
                        }
                    }
                }

                // Check last card

                else {

                    // Get last card

                    Card card = layoutPile[i].cards.lastElement ();

                    // Check that colors dont match and face is one less

                    if (card.color != movingCard.color && card.face == movingCard.face + 1) {

                        // Move all cards from moving pile to layout pile

                        while (movingPile.cards.size () > 0) {
                            // A successful move empties the moving pile, so the later checks and
                            // the return loop do nothing.
                            movingCard = movingPile.cards.firstElement ();
                            movingPile.cards.removeElement (movingCard);
                            layoutPile[i].cards.addElement (movingCard);
                        }
                    }
                }
            }
        }

        // Check final pile

        for (int i = 0; i < finalPile.length; i++) {

            // Final piles accept a single card only, never a run.
            if (finalPile[i].selected (x, y) && movingPile.cards.size () == 1) {

                // Get moving card

                Card movingCard = movingPile.cards.firstElement ();

                // If empty allow transfers for aces only

                if (finalPile[i].cards.size () == 0) {
                    // An empty final pile takes only an ace (index 0).
                    if (Card.faces [movingCard.face] == Card.faces [0]) {
                        movingPile.cards.removeElement (movingCard);
                        finalPile[i].cards.addElement (movingCard);
                    }
                }

                else {

                    // Get last card in final pile

                    Card card = finalPile[i].cards.lastElement ();

                    // Only allow transfers for cards with the same suite and a value one more

                    if (card.suite == movingCard.suite && card.face == movingCard.face - 1) {
                        // A card goes onto the next lower face of its own suite. The 2 of clubs
                        // (face 1) goes onto the ace of clubs (face 0).
                        movingPile.cards.removeElement (movingCard);
                        finalPile[i].cards.addElement (movingCard);
                    }
                }
            }
        }

        // Move all moving cards back to their return pile

        while (movingPile.cards.size () > 0) {
            // Anything not placed goes back in order to the pile it came from. Cards from the draw
            // pile go to the discard pile.
            Card card = movingPile.cards.firstElement ();
            movingPile.cards.removeElement (card);
            movingReturnPile.cards.addElement (card);
        }

        // Hide moving pile

        movingPile.visible = false;

        // Check if all cards are accounted for

        int count = 0;

        for (int i = 0; i < finalPile.length; i++) 
            count += finalPile[i].cards.size ();

        // Victory comes when all 52 cards are on the final piles.
        if (count >= Card.faces.length * Card.suites.length) {

            // Create victory thread

            victoryThread = new Thread (this);
            // victoryThread is assigned before start, so the new thread finds itself equal to the
            // field in run.
            victoryThread.start ();
        }

        // Paint

        repaint ();
    }

    //
    // Timer handler
    //

    public void run ()
    {
        // Forward to victory thread handler

        if (Thread.currentThread () == victoryThread) {
            // The victory thread runs only the animation and then ends.
            runVictoryThread ();
            return;
        }

        // Normal timer thread handler

        while (true) {

            // Update timer

            if (victoryThread == null) {
                long time = System.currentTimeMillis () - startTime;
                // Milliseconds become whole seconds, so 61500 ms shows as 61.
                time /= 1000;
                statusLabel.setText ("Time: " + time);
            }

            // Sleep

            try {
                // The clock updates twice a second and never exits. It only pauses its updates
                // while victoryThread is set.
                Thread.currentThread ().sleep (500);
            }
            catch (Exception e) {}
        }
    }

    //
    // Victory thread handler
    //

    private void runVictoryThread ()
    {
        // Move all cards into victory pile

        for (int i = 0; i < finalPile.length; i++) {
            // Cards keep their current x and y, because the VICTORY pile never lays out.
            while (finalPile[i].cards.size () > 0) {
                Card card = finalPile[i].cards.firstElement ();
                finalPile[i].cards.removeElement (card);
                victoryPile.cards.addElement (card);
            }
        }

        // Randomize cards

        while (victoryThread != null) {

            // Randomize each card

            for (int i = 0; i < victoryPile.cards.size (); i++) {
                // Each pass runs until deal clears victoryThread.
                Card card = victoryPile.cards.elementAt (i);
                // Each step moves a card by [-25, 25) px on each axis, and the compound assignment
                // narrows the sum back to int.
                card.x += Math.random () * 50 - 25;
                card.y += Math.random () * 50 - 25;
            }

            // Paint

            repaint ();

            // Sleep

            try {
                // A 10 ms pause gives at most about 100 animation steps a second.
                Thread.currentThread ().sleep (10);
            }
            catch (Exception e) {}
        }
    }

    //
    // Unused mouse listeners
    //

    public void mouseClicked (MouseEvent e) {}
    public void mouseEntered (MouseEvent e) {}
    public void mouseExited (MouseEvent e) {}
    public void mouseMoved (MouseEvent evt) {}

    ///////////////////////////////////////////////////////////////////////
    // Resource Loading
    ///////////////////////////////////////////////////////////////////////

    // 
    // Get image resource
    //

    public Image getImage (String filename)
    {
        try {
            // The name is resolved relative to Solitaire's class. ImageIO.read closes the stream
            // it opens from the URL. A missing resource gives it a null URL, which throws, and
            // the catch below handles it.
            return ImageIO.read (getClass ().getResource (filename));
        }   
        catch (Exception e) {
            System.out.println ("Exception : " + e);
        }
        // Callers get null for any image that failed, and Card.paint checks for it.
        return null;
    }

} // End main class
