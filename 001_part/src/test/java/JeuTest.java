/*
 * Runs the game window through its real objects, one fresh window per test. Setup builds the
 * window on the event thread, stops its animator and reads the canvas, camera, input trap and ball
 * from private fields by reflection, so a frame is drawn only when a test calls canvas.display.
 * Movement then depends only on how many frames are drawn while a key is held. Input goes straight
 * to Piege, or through Robot on the real screen. Results are read from camera getters, the ball's
 * fields and screen pixels.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jogamp.opengl.util.FPSAnimator;

import java.awt.Color;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.media.opengl.awt.GLCanvas;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/* The game as Main starts it, on a 1200x800 Xvfb screen; frames are drawn one by one. */
public class JeuTest {

	/**
	 * Tolerance for doubles; positions are sums of fixed steps, so only rounding error is
	 * expected.
	 */
	private static final double PAS = 1e-9;
	/**
	 * Radians per pixel of mouse travel as the tests expect it: a move of 100 px from the centre
	 * must turn the view by 100*SENSIBILITE.
	 */
	private static final double SENSIBILITE = 0.3888888888888889*Math.PI/600;

	private Fenetre fenetre;
	private GLCanvas canvas;
	private Camera camera;
	private Piege piege;
	private Ballon ballon;
	private Robot robot;

	@SuppressWarnings("unchecked")
	private static <T> T champ(Object objet, String nom) throws Exception {
		Field f = objet.getClass().getDeclaredField(nom);
		f.setAccessible(true);
		return (T) f.get(objet);
	}

	@BeforeEach
	public void demarre() throws Exception {
		// Swing objects are built on the event thread; invokeAndWait returns only once the window
		// exists.
		SwingUtilities.invokeAndWait(() -> fenetre = new Fenetre());
		// With the animator stopped, no frame is drawn on its own, so the frame counts in the
		// tests are exact.
		this.<FPSAnimator>champ(fenetre, "animateur").stop();
		canvas = champ(fenetre, "canvas");
		camera = champ(fenetre, "camera");
		piege = champ(fenetre, "piege");
		robot = new Robot();
		Thread.sleep(500);													// les premiers dessins d'AWT sont passes
		robot.waitForIdle();
		// Panneau3D creates the ball in init, once the GL context is ready, so it is read only
		// after the wait above.
		ballon = this.<Panneau3D>champ(fenetre, "panneau3D").ballon;
	}

	@AfterEach
	public void ferme() throws Exception {
		SwingUtilities.invokeAndWait(fenetre::dispose);
	}

	/**
	 * Each display call draws one frame synchronously: camera step, ball push, then drawing.
	 */
	private void images(int n) {
		for (int i = 0; i < n; i++)
			canvas.display();
	}

	/* Sur le fil d'AWT, d'un bloc : aucun dessin d'AWT ne s'intercale. */
	private void touche(int code, int images) throws Exception {
		// The frame drawn after release shows that the camera has stopped; with images at 0, only
		// press, release and that one frame happen.
		SwingUtilities.invokeAndWait(() -> {
			piege.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
			images(images);
			piege.keyReleased(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
			images(1);
		});
	}

	private static void assertCouleur(int r, int g, int b, Color couleur) {
		// Passes when the absolute differences of the three channels sum to less than 12, so
		// slight shading still matches.
		assertTrue(Math.abs(r - couleur.getRed()) + Math.abs(g - couleur.getGreen()) + Math.abs(b - couleur.getBlue()) < 12, couleur.toString());
	}

	private void souris(int x, int y) {
		// Component coordinates are offset by (200, 100), but Piege reads only the screen
		// coordinates x and y.
		piege.mouseMoved(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, 0, 0, x - 200, y - 100, x, y, 0, false, MouseEvent.NOBUTTON));
	}

	@Test
	public void laFenetreMontreLeTerrain() throws Exception {
		assertEquals("Jeu de ballon", fenetre.getTitle());
		assertTrue(fenetre.isShowing());
		assertCouleur(255, 255, 255, robot.getPixelColor(600, 620));		// ballon
		assertCouleur(160, 82, 45, robot.getPixelColor(600, 430));			// barriere
		assertCouleur(135, 206, 235, robot.getPixelColor(600, 110));		// ciel
		assertCouleur(0, 100, 0, robot.getPixelColor(600, 300));			// decor
		assertCouleur(34, 139, 34, robot.getPixelColor(300, 650));			// herbe
	}

	@Test
	public void lesTouchesDeplacentLaCameraJusquALaBarriere() throws Exception {
		// The steps assume 0.1 per frame while a key is held: 3 frames of S take x from -2.5 to
		// -2.8, so 5 frames of Z started from -3.
		touche(KeyEvent.VK_Z, 5);
		assertEquals(-2.5, camera.getX(), PAS);
		touche(KeyEvent.VK_S, 3);
		assertEquals(-2.8, camera.getX(), PAS);
		touche(KeyEvent.VK_Q, 4);
		assertEquals(0.4, camera.getY(), PAS);
		touche(KeyEvent.VK_D, 2);
		assertEquals(0.2, camera.getY(), PAS);
		images(5);															// touche relachee : plus de pas
		assertEquals(-2.8, camera.getX(), PAS);
		// 200 frames would travel 20 units; the barrier is expected to stop the camera at -9.
		touche(KeyEvent.VK_RIGHT, 200);
		assertEquals(-9, camera.getY(), PAS);
		touche(KeyEvent.VK_DOWN, 200);
		assertEquals(-9, camera.getX(), PAS);
	}

	@Test
	public void laSourisTourneLaVueEtRevientAuCentre() throws Exception {
		camera.setSource(true);
		// From the centre (600, 400), this is a move of 100 px in x and 20 px in y, giving the two
		// angles below.
		robot.mouseMove(500, 380);
		robot.waitForIdle();
		Thread.sleep(300);
		robot.waitForIdle();
		assertEquals(100*SENSIBILITE, camera.getAngleZ(), PAS);
		assertEquals(20*SENSIBILITE, camera.getAngleH(), PAS);
		// After turning, the camera is expected to put the pointer back at the centre and to
		// ignore the move that this causes.
		assertEquals(new Point(600, 400), MouseInfo.getPointerInfo().getLocation());
		assertTrue(camera.getSource());
		// Piege ignores Space, so this only draws a frame, which updates the focus point from the
		// new angles.
		touche(KeyEvent.VK_SPACE, 1);
		assertEquals(camera.getX() + Math.cos(camera.getAngleZ())*Math.cos(camera.getAngleH()), camera.getFocusX(), PAS);
	}

	@Test
	public void leDeplacementDuRobotEstIgnore() {
		// A false source marks the next move as made by the camera's Robot: it is dropped and the
		// flag is set again.
		camera.setSource(false);
		souris(500, 400);
		assertEquals(0, camera.getAngleZ());
		assertTrue(camera.getSource());
	}

	@Test
	public void laVueResteDansSesBornes() throws Exception {
		camera.setSource(true);
		// A pointer far off screen must clamp the pitch at plus or minus pi/2.
		souris(600, -10000);
		assertEquals(Math.PI/2, camera.getAngleH(), PAS);
		camera.setSource(true);
		souris(600, 10000);
		assertEquals(-Math.PI/2, camera.getAngleH(), PAS);
		camera.setSource(true);
		souris(600 - 1700, 400);											// 1700 px : un peu plus d'un demi-tour
		// 1700*SENSIBILITE is just over pi, so the yaw is expected back in range by subtracting
		// 2*pi.
		assertEquals(1700*SENSIBILITE - 2*Math.PI, camera.getAngleZ(), PAS);
		touche(KeyEvent.VK_SPACE, 1);										// regard vertical : autre vecteur haut
	}

	@Test
	public void laCameraPousseEtFaitRoulerLeBallonJusquALaBarriere() throws Exception {
		// 12 frames take the camera from -3 to -1.8; the ball, first at 0, is pushed to 0.2.
		touche(KeyEvent.VK_Z, 12);
		assertEquals(-1.8, camera.getX(), PAS);
		assertEquals(0.2, ballon.getX(), PAS);								// replace a 2 de la camera
		assertEquals(0, ballon.getY(), PAS);
		Matrice rotation = champ(ballon, "matrice_rot");
		assertNotEquals(1, rotation.getItem(0, 0), PAS);					// le ballon roule
		touche(KeyEvent.VK_UP, 200);
		assertEquals(9, camera.getX(), PAS);
		// The camera stops at the barrier at 9, with the ball half a unit further on at 9.5.
		assertEquals(9.5, ballon.getX(), PAS);
	}

	@Test
	public void leBallonRouleAussiSousUnRegardVertical() throws Exception {
		camera.setSource(true);
		souris(600, -10000);												// regard droit vers le haut
		touche(KeyEvent.VK_Z, 12);
		assertEquals(0.2, ballon.getX(), PAS);
		Matrice rotation = champ(ballon, "matrice_rot");					// rotation autour de y, sans ecrasement
		// A roll about the y axis keeps column 0 of unit length in x and z and leaves item (1, 1)
		// at 1.
		assertEquals(1, Math.hypot(rotation.getItem(0, 0), rotation.getItem(2, 0)), PAS);
		assertEquals(1, rotation.getItem(1, 1), PAS);
	}

	@Test
	public void uneTextureManquanteLaisseLeBallonSansTexture() throws Exception {
		Path texture = Path.of("textures/ballon.jpg"), cachee = Path.of("target/ballon.jpg");
		// The window from setup is disposed first; the texture goes back in finally, so later
		// tests find it even if startup fails.
		ferme();
		Files.move(texture, cachee);
		try {
			demarre();
		} finally {
			Files.move(cachee, texture);
		}
		SwingUtilities.invokeAndWait(() -> images(1));
		assertCouleur(255, 255, 255, robot.getPixelColor(600, 620));		// ballon dans sa couleur
		assertCouleur(34, 139, 34, robot.getPixelColor(300, 650));			// herbe
	}

	@Test
	public void leBallonDerriereLaCameraNEstPasPousse() throws Exception {
		camera.setSource(true);
		// The pixel count is rounded, so the half turn is checked to 1e-3; +pi is expected to come
		// back as -pi.
		souris(600 - (int) Math.round(Math.PI/SENSIBILITE), 400);			// demi-tour
		// Facing -x, backing up for 25 frames moves the camera to about -0.5, past the ball behind
		// it, which must stay at 0.
		touche(KeyEvent.VK_S, 25);											// recule vers le ballon
		assertEquals(-Math.PI, camera.getAngleZ(), 1e-3);
		assertTrue(camera.getX() > -1);
		assertEquals(0, ballon.getX(), PAS);
	}

	@Test
	public void echapFermeLeJeu() throws Exception {
		boolean[] fermeture = {false};
		// With nothing done on close, the closing event is seen while the window stays open for
		// teardown.
		fenetre.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		fenetre.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				fermeture[0] = true;
			}
		});
		touche(KeyEvent.VK_ESCAPE, 0);
		assertTrue(fermeture[0]);
	}

	@Test
	public void lesRotationsSeComposent() {
		Matrice m = new Matrice();
		// Two quarter turns about z compose into a half turn, so both diagonal items become -1.
		m.rotation(Math.PI/2, 0, 0, 1);
		assertEquals(-1, m.getItem(0, 1), PAS);
		assertEquals(1, m.getItem(1, 0), PAS);
		m.rotation(Math.PI/2, 0, 0, 1);
		assertEquals(-1, m.getItem(0, 0), PAS);
		assertEquals(-1, m.getItem(1, 1), PAS);
		// Index 4 of the 4-wide buffer is row 1, column 0, so the buffer is laid out row by row.
		assertEquals(m.getItem(1, 0), m.getBuffer().get(4), PAS);			// buffer ligne par ligne
	}
}
