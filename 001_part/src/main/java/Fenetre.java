import com.jogamp.opengl.util.FPSAnimator;

import javax.media.opengl.awt.GLCanvas;
import javax.swing.JFrame;

/* Fenetre */
public class Fenetre extends JFrame {

	/* Contexte openGL */
	private GLCanvas canvas;
	
	/* Autres objets */
	private Panneau3D panneau3D;
	private Camera camera;
	private Piege piege;
	private FPSAnimator animateur;
	
	
	public Fenetre() {
		
		/***********/
		/* JFrame */
		/*********/
		
		setTitle("Jeu de ballon");
		// Resizing is disabled below so the 4/3 aspect given to gluPerspective stays correct.
		setSize(800, 600);
		setResizable(false);											// Pas de redimensionnement de la fenetre
		setLocationRelativeTo(null);									// Fenetre centree
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);					// Permet la fermeture du programme une fois la fenetre fermee
		
		
		/********************/
		/* Classes du jeu */
		/******************/
		
		camera = new Camera();
		// camera is created first because Piege and Panneau3D share the same instance.
		piege = new Piege(this, camera);

		/***********/
		/* OpenGl */
		/*********/
		
		canvas = new GLCanvas();
		panneau3D = new Panneau3D(canvas, camera);
		canvas.addGLEventListener(panneau3D);
		
		/* Piegeage du clavier et de la souris */
		canvas.addMouseListener(piege);							// Piegeage souris
		canvas.addMouseMotionListener(piege);					// Rotation souris
		canvas.addMouseWheelListener(piege);
		canvas.addKeyListener(piege);							// Piegeage clavier
		
		
		/*************/
		/*  Run !!!  */
		/***********/
		
		add(canvas);
		setVisible(true);
		// Focus must come after setVisible so the canvas, which carries the key listener, receives
		// key events.
		canvas.requestFocus();
		// Requests 25 display calls per second on the canvas.
		animateur = new FPSAnimator(canvas, 25);
		animateur.start();
		
	}
	
}
