import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;
import javax.media.opengl.glu.GLUquadric;

/* Decor du jeu */
public class Decor {
	
	/* OpenGl */
	private GL2 gl;
	private GLU glu;
	
	/* Textures du decor */
	private Load_Texture ciel;
	private Load_Texture fond;
	private Load_Texture decor;
	private Load_Texture sol;
	private Load_Texture barriere;
	
	/* Caracteristiques du decor */
	private double hauteur;				// Dimensions
	private double rayon;
	

	/** 
	 * Constructeur par defaut
	 * @param gl <GL2> : Contexte
	 * 
	 */
	public Decor(GL2 gl) {
		
		hauteur = 150;													// Hauteur du cylindre
		// The circumference is 2PI*rayon = 8*hauteur = 1200, so the unwrapped cylinder is eight
		// times wider than tall (rayon ≈ 191).
		rayon = 8*hauteur/(2*Math.PI);									// Rayon du cylindre pour que la texture soit bien appliquee
		
		ciel = new Load_Texture("textures/ciel.jpg", gl);				// Charge la texture du ciel
		fond = new Load_Texture("textures/fond.jpg", gl);				// Charge la texture du fond
		decor = new Load_Texture("textures/decor.jpg", gl);				// Charge la texture du decor
		sol = new Load_Texture("textures/herbe.jpg", gl);				// Charge la texture du sol
		barriere = new Load_Texture("textures/barriere.jpg", gl);		// Charge la texture de la barriere
		
	}
	
	

	/**
	 * Appelle des fonctions permettant d'afficher les motifs du decor
	 * @param gl <GL2> : Contexte openGL
	 */
	public void display(GL2 gl) {
		
		this.gl = gl;			// Sauvegarde le contexte
		glu = new GLU();		// Creation de l'objet glu
		
		// decor() goes last because its glTranslatef to z = -50 is not undone and would shift
		// anything drawn after it.
		sol();					// Sol
		barriere();				// Barriere de l'enclos
		decor();				// Decor
		
	}
	
	

	/**********/
	/* Decor */
	/********/
	
	/**
	 * Affiche le sol
	 */
	private void sol() {
		
		// A 20x20 ground from -10 to 10 at z = 0, matching the fence, with the texture applied
		// once.
		sol.plaqueTex();												// Active la texture du sol
		gl.glBegin(GL2.GL_QUADS);
			gl.glColor3f(1f, 1f, 1f);									// Couleur de reference
			gl.glTexCoord2d(1, 1);										// Les coordonnees de la texture predomineront sur la couleur de reference
			gl.glVertex3d(-10, -10, 0);
			gl.glTexCoord2d(0, 1);
			gl.glVertex3d(10, -10, 0);
			gl.glTexCoord2d(0, 0);
			gl.glVertex3d(10, 10, 0);
			gl.glTexCoord2d(1, 0);
			gl.glVertex3d(-10, 10, 0);
		gl.glEnd();
		
	}
	
	/**
	 * Affiche une barriere autour de l'enclos
	 */
	private void barriere() {
		
		// Four sides of height 2 in one GL_QUADS block, 16 vertices making 4 quads.
		barriere.plaqueTex();																// Active la texture de la barriere
		gl.glBegin(GL2.GL_QUADS);
			gl.glColor3f(1f, 1f, 1f);									// Couleur de reference
			gl.glTexCoord2d(0, 1);
			gl.glVertex3d(-10, -10, 0);												// Cote 1
			// s runs from 0 to 10, repeating the texture ten times per 20-unit side. This relies
			// on the GL_REPEAT wrap.
			gl.glTexCoord2d(10, 1);
			gl.glVertex3d(-10, 10, 0);
			gl.glTexCoord2d(10, 0);
			gl.glVertex3d(-10, 10, 2);
			gl.glTexCoord2d(0, 0);
			gl.glVertex3d(-10, -10, 2);
			gl.glTexCoord2d(0, 1);
			gl.glVertex3d(10, -10, 0);												// Cote 2
			gl.glTexCoord2d(10, 1);
			gl.glVertex3d(10, 10, 0);
			gl.glTexCoord2d(10, 0);
			gl.glVertex3d(10, 10, 2);
			gl.glTexCoord2d(0, 0);
			gl.glVertex3d(10, -10, 2);
			gl.glTexCoord2d(0, 1);
			gl.glVertex3d(-10, -10, 0);												// Cote 3
			gl.glTexCoord2d(10, 1);
			gl.glVertex3d(10, -10, 0);
			gl.glTexCoord2d(10, 0);
			gl.glVertex3d(10, -10, 2);
			gl.glTexCoord2d(0, 0);
			gl.glVertex3d(-10, -10, 2);
			gl.glTexCoord2d(0, 1);
			gl.glVertex3d(-10, 10, 0);												// Cote 4
			gl.glTexCoord2d(10, 1);
			gl.glVertex3d(10, 10, 0);
			gl.glTexCoord2d(10, 0);
			gl.glVertex3d(10, 10, 2);
			gl.glTexCoord2d(0, 0);
			gl.glVertex3d(-10, 10, 2);
		gl.glEnd();
		
	}
	
	/**
	 * Affiche un decor
	 */
	private void decor() {

		/* Fond */	
		fond.plaqueTex();												// Active la texture du fond
		
		// A 400x400 plane at z = -50, the bottom of the cylinder.
		gl.glBegin(GL2.GL_QUADS);
			gl.glColor3f(1f, 1f, 1f);									// Couleur de reference
			gl.glTexCoord2d(1, 1);										// Les coordonnees de la texture predomineront sur la couleur de reference
			gl.glVertex3d(-200, -200, -50);
			gl.glTexCoord2d(0, 1);
			gl.glVertex3d(200, -200, -50);
			gl.glTexCoord2d(0, 0);
			gl.glVertex3d(200, 200, -50);
			gl.glTexCoord2d(1, 0);
			gl.glVertex3d(-200, 200, -50);
		gl.glEnd();
		
		
		/* Ciel */
		ciel.plaqueTex();												// Active la texture du ciel
			
		// No colour is set here, so the sky keeps the white set for the floor plane above.
		gl.glBegin(GL2.GL_QUADS);
			gl.glTexCoord2d(1, 1);										// Les coordonnees de la texture predomineront sur la couleur de reference
			gl.glVertex3d(-200, -200, 100);
			gl.glTexCoord2d(0, 1);
			gl.glVertex3d(200, -200, 100);
			gl.glTexCoord2d(0, 0);
			gl.glVertex3d(200, 200, 100);
			gl.glTexCoord2d(1, 0);
			gl.glVertex3d(-200, 200, 100);
		gl.glEnd();
		
		/* Montagne */
		gl.glColor3f(1f, 1f, 1f);									// Couleur de reference
		// Starts the cylinder at z = -50. With hauteur 150 its top reaches z = 100, the sky plane.
		gl.glTranslatef(0.0f, 0.0f, -50.0f);
		GLUquadric parametres = glu.gluNewQuadric();		// Cree des parametres pour le cylindre
		decor.plaqueTex();									// Pose la texture
		glu.gluQuadricDrawStyle(parametres, GLU.GLU_FILL);	// Style de dessin : plein
		glu.gluQuadricTexture(parametres, true);			// Active les coordonnees d'application de la texture
		// 20 slices and a single stack. The radius of about 191 fits inside the ±200 planes.
		glu.gluCylinder(parametres, rayon, rayon, hauteur, 20, 1);
		
	}
	
}
