import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;
import javax.media.opengl.glu.GLUquadric;

/* Objet 3D ballon */
public class Ballon {
	
	/* OpenGl */
	private GL2 gl;
	private GLU glu;
	
	/* Texture du ballon */
	private Load_Texture ballon;
	
	/* Caracteristiques du ballon */
	private double rayon;	// Rayon du ballon à l'arrêt
	
	/* Constantes */
	private double PI;		// Pi
	private double deuxPI;	// 2*Pi
	private double demiPI;	// Pi/2
	
	/* Variables persitantes */
	private double x;						// Abscisse du centre du cercle du ballon
	private double y;						// Ordonnee du centre du cercle du ballon
	private Matrice matrice_rot;			// Matrice de rotation du ballon
	
	
	
	/** 
	 * Constructeur par defaut
	 * @param gl <GL2> : Contexte
	 * 
	 */
	public Ballon(GL2 gl) {
		
		// The texture path is relative to the working directory.
		ballon = new Load_Texture("textures/ballon.jpg", gl);
		rayon = 0.5;
		PI = Math.PI;
		deuxPI = 2*PI;
		demiPI = PI/2;
		x = 0;
		y = 0;
		matrice_rot = new Matrice();
		
	}
	
	

	/**
	 * Dessine le ballon à sa position
	 * @param gl <GL2> : Contexte openGL
	 */
	public void display(GL2 gl) {
		
		this.gl = gl;			// Sauvegarde le contexte
		glu = new GLU();		// Creation de l'objet glu
		// This pop needs a matching push made before the call.
		gl.glPopMatrix();
		ballon();				// Ballon	
		
	}
	
	
	
	/***********/
	/* Ballon */
	/*********/
	
	private void ballon() {
		
		gl.glColor3f(1f, 1f, 1f);						// Couleur de la boule de rayon rayon et dont le centre ralise la rotation
		// The centre sits at rayon - 0.05 = 0.45, so the sphere sinks slightly into the ground at
		// z = 0.
		gl.glTranslated(x, y, rayon-0.05);
		// The rotation is applied after the translation, so the ball spins about its own centre.
		gl.glMultMatrixd(matrice_rot.getBuffer());
		GLUquadric parametres = glu.gluNewQuadric();	// Cree des parametres pour la sphere
		ballon.plaqueTex();								// Pose la texture
		glu.gluQuadricDrawStyle(parametres, GLU.GLU_FILL);	// Style de dessin : plein
		glu.gluQuadricTexture(parametres, true);			// Active les coordonnees d'application de la texture
		glu.gluSphere(parametres, rayon, 30, 30);		// Boule de rayon rayon et dont le centre ralise la rotation
		
	}
	
	
	
	/*****************/
	/* Orientations */
	/***************/
	
	public void pousser(double dx, double dy, double angle, double axe_x, double axe_y) {
		
		// The move and the rolling rotation build up across calls, which is why matrice_rot is
		// never reset.
		x += dx;
		y += dy;
		
		// The angle is in radians, and the axis must be unit length for a pure rotation.
		matrice_rot.rotation(angle, axe_x, axe_y, 0);
		
		// The fence is at ±10, so 10 - rayon = 9.5 keeps the whole ball inside.
		if(x>9.5)
			x = 9.5;
		else if(x<-9.5)
			x = -9.5;
		if(y>9.5)
			y = 9.5;
		else if(y<-9.5)
			y = -9.5;
		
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
	/**
	 * Same ±9.5 clamp as pousser, so every way of moving the ball stays inside the fence.
	 */
	public void setX(double x) {
		if(x>9.5)
			x = 9.5;
		else if(x<-9.5)
			x = -9.5;
		this.x = x;
	}
	public void setY(double y) {
		if(y>9.5)
			y = 9.5;
		else if(y<-9.5)
			y = -9.5;
		this.y = y;
	}
	
}
