import java.awt.AWTException;
import java.awt.Robot;

import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;

/* Camera */
public class Camera {
	
	/* Constantes */
	private double PI;		// Pi
	private double deuxPI;	// Deux Pi
	private double demiPI;	// Pi/2
	
	/* Position de la camera */
	private double x;			// Abscisse de la camera
	private double y;			// Ordonnee de la camera
	
	/* Orientation de la point de vue */
	private double angle_z;			// Angle de rotation suivant l'axe z
	private double angle_h;			// Angle d'elevation
	
	/* Point de vue */
	private double focus_x;			// Abscisse du point vise par la camera
	private double focus_y;			// Ordonnee du point vise par la camera
	private double focus_z;			// Hauteur du point vise par la camera
	
	/* Variation de position */
	private double decale_x;		// Abscisse de la prochaine position de la camera (avec prise en compte de la direction)
	private double decale_y;		// Ordonnee de la prochaine position de la camera (avec prise en compte de la direction)
	
	/* Variation d'orientation */
	private double rot_z;			// Rotation effectue par mouvement de la souris suivnat axe z
	private double rot_h;			// Rotation effectue par mouvement de la souris suivnat axe y
	
	/* Souris */
	@SuppressWarnings("unused")
	private boolean init_souris;			// Etat de la camera
	private double sensibilite;				// Sensibilite de la camera
	private Robot robot;					// Objet permettant de replacer le curseur
	private boolean source;					// Etat cyclique de la souris
	
	
	
	/**
	 * Constructeur par defaut
	 */
	public Camera()  {
		
		/* Constantes */
		PI = Math.PI;
		deuxPI = 2*PI;
		demiPI = PI/2;
		
		/* Position de la camera */
		x = -3;
		y = 0;
		
		/* Variation d'orientation */
		angle_z = 0;
		angle_h = 0;
		
		/* Point de vue */
		focus_x = 0;
		focus_y = 0;
		focus_z = 2;
		
		/* Variation position */
		decale_x = 0;
		decale_y = 0;
		
		/* Variation orientation */
		rot_z = 0;
		rot_h = 0;
		
		/* Souris */
		init_souris = false;
		// The view turns by this many radians per pixel, so a 600 px offset turns 0.3889*PI ≈ 1.22
		// rad.
		sensibilite = 0.3888888888888889*PI/600;
		source = true;
		
		try {
			robot = new Robot();
			// The cursor is recentred so the first mouse offset is measured from (600, 400).
			moveSouris();			// Replace la souris au centre
		} catch (AWTException e) {
			e.printStackTrace();
		}
		
	}

	
	
	/**************/
	/* Actualise */
	/************/
	
	public void init(GL2 gl, GLU glu) {
		
		gl.glMatrixMode(GL2.GL_PROJECTION);				// Fixe le mode de matrice projection
		gl.glLoadIdentity();							// Reinitialise la matrice projection
		// The 4/3 aspect matches the fixed 800x600 window, and the far plane of 1000 reaches the
		// decor at ±200.
		glu.gluPerspective(70, 4.0/3, 0.5, 1000);		// Cree une matrice de projection perspective
		
	}
	
	public void positionne(GL2 gl, GLU glu) {
		
		// The position is updated first, because the focus point is computed relative to the new
		// position.
		position();											// Position actuelle
		lookAt();											// Point vise
		gl.glMatrixMode(GL2.GL_MODELVIEW);					// Fixe le mode de matrice modele-vue
		gl.glLoadIdentity();								// Reinitialise la matrice modele-vue

		// Looking straight up or down makes the view direction parallel to z, so the heading is
		// used as the up vector. Exact comparison works because look clamps angle_h to exactly
		// ±demiPI.
		if(angle_h!=demiPI && angle_h!=-demiPI)
			glu.gluLookAt(x, y, 2, focus_x, focus_y, focus_z, 0, 0, 1);			// Positionne l'observateur
		else
			glu.gluLookAt(x, y, 2, focus_x, focus_y, focus_z, Math.cos(angle_z), Math.sin(angle_z), 0);
		
	}
	
	
	
	/**************/
	/* Positions */
	/************/
	
	private void position() {
		
		x += decale_x;			// Actualisation de l'abscisse de la camera
		y += decale_y;			// Actualisation de l'ordonnee de la camera
		
		// The camera is kept one unit inside the fence at ±10.
		if(x>9.0)				// Limite des barrieres de l'espace
			x = 9.0;
		else if(x<-9.0)
			x = -9.0;
		if(y>9.0)
			y = 9.0;
		else if(y<-9.0)
			y = -9.0;
		
	}
	
	private void lookAt() {
		
		// This is a unit direction from the eye at height 2. With angle_z = angle_h = 0 the focus
		// is (x+1, y, 2).
		focus_x = x + Math.cos(angle_z)*Math.cos(angle_h);		// Actualisation de l'apscisse du point focal
		focus_y = y + Math.sin(angle_z)*Math.cos(angle_h);		// Actualisation de l'ordonnee du point focal
		focus_z = 2 + Math.sin(angle_h);							// Actualisation de la hauteur du point focal
		
	}

	
	
	/************/
	/* Mouvent */
	/**********/
	
	public void avance() {
		
		// Each call replaces the step, so moves do not combine. The step is applied on every
		// position() call until stop().
		decale_x = 0.1*Math.cos(angle_z);
		decale_y = 0.1*Math.sin(angle_z);
		
	}
	
	public void recule() {
		
		decale_x = -0.1*Math.cos(angle_z);
		decale_y = -0.1*Math.sin(angle_z);
		
	}
	
	public void droite() {
		
		// Sideways step at -90° from the heading. With angle_z = 0 it gives (0, -0.1).
		decale_x = 0.1*Math.sin(angle_z);
		decale_y = -0.1*Math.cos(angle_z);
		
	}
	
	public void gauche() {
		
		decale_x = -0.1*Math.sin(angle_z);
		decale_y = 0.1*Math.cos(angle_z);
		
	}
	
	public void stop() {
		
		decale_x = 0;
		decale_y = 0;
		
	}

	/***********/
	/* Rotate */
	/*********/
	
	public void look(double souris_x, double souris_y) {
		
		// Offsets are measured from (600, 400), where moveSouris puts the cursor back. A cursor
		// left of 600 turns positively.
		rot_z = (600-souris_x)*sensibilite;				// Rotation effectuee sur l'axe z
		rot_h = (400-souris_y)*sensibilite;				// Rotation effectuee sur l'axe y

		angle_z += rot_z;								// Actualisation de l'orientation
		angle_h += rot_h;
		
		// Pitch is clamped to ±PI/2 so the view never flips over.
		if (angle_h > demiPI)							// Angles trigono
			angle_h = demiPI;
		else if (angle_h < -demiPI)
			angle_h = -demiPI;

		// Yaw is wrapped into [-PI, PI]. One correction is enough while a single turn stays below
		// 2PI.
		if (angle_z > PI)
			angle_z -= deuxPI;
		else if (angle_z < -PI)
			angle_z += deuxPI;
		
		moveSouris();
		
	}
	
	public void moveSouris() {
		
		// Cleared before the robot move. Only setSource sets it back.
		source = false;
		// Robot moves the cursor in screen coordinates.
		robot.mouseMove(600, 400);						// Reinitialise la souris au centre de la fenetre
		
	}
	
	public boolean getSource() {
		
		return source;
		
	}
	
	public void setSource(boolean source) {
		
		this.source = source;
		
	}
	
	
	
	/****************/
	/* Conversions */
	/**************/
	
	public double getX() {
		return x;
	}
	
	public double getY() {
		return y;
	}
	
	public double getFocusX() {
		return focus_x;
	}
	public double getFocusY() {
		return focus_y;
	}
	
	public double getAngleZ() {
		return angle_z;
	}

	public double getAngleH() {
		return angle_h;
	}
	
	public double getRotZ() {
		return rot_z;
	}
	
}
