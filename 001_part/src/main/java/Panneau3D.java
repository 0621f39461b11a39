import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.awt.GLCanvas;
import javax.media.opengl.glu.GLU;

/* Rendu 3D du jeu */
public class Panneau3D implements GLEventListener {
	
	/* Contexte openGL */
	private GLU glu;
	
	/* Objets du jeu */
	private Camera camera;
	Ballon ballon;
	private Decor decor;
	private Collisions collisions;
	
	
	/**
	 * Constructeur par defaut
	 * @param canvas <GLCanvas> : Surface de dessin, qui appelle ce panneau
	 * @param camera <Camera> : Camera partagee avec le piege
	 */
	public Panneau3D(GLCanvas canvas, Camera camera) {
		
		this.camera = camera;
		
	}
	
	
	/**
	 * Cree les objets du jeu une fois le contexte pret
	 */
	@Override
	public void init(GLAutoDrawable drawable) {
		
		GL2 gl = drawable.getGL().getGL2();
		glu = new GLU();
		
		gl.glEnable(GL.GL_DEPTH_TEST);									// Test de profondeur
		camera.init(gl, glu);											// Projection
		
		ballon = new Ballon(gl);										// Ballon
		decor = new Decor(gl);											// Decor
		// La texture de la barriere, chargee en dernier, est encore liee : elle se repete.
		Load_Texture.paramTex(gl);
		collisions = new Collisions(camera, ballon);
		
	}
	
	
	/**
	 * Dessine une image
	 */
	@Override
	public void display(GLAutoDrawable drawable) {
		
		GL2 gl = drawable.getGL().getGL2();
		
		gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);	// Efface l'image
		camera.positionne(gl, glu);										// Point de vue
		collisions.collisions();										// Poussee du ballon
		collisions.displayAxes(gl);										// Axes du joueur
		
		// Ballon.display depile cette matrice, ce qui annule la translation du decor.
		gl.glPushMatrix();
		decor.display(gl);												// Decor
		ballon.display(gl);												// Ballon
		
	}
	
	
	@Override
	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
	}
	
	@Override
	public void dispose(GLAutoDrawable drawable) {
	}
	
}
