import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureIO;

import java.io.File;
import java.io.IOException;

import javax.media.opengl.GL;
import javax.media.opengl.GLException;

/* Texturation des objets 3D */
public class Load_Texture {
	
	/* Texture */
	private File file;
	private Texture texture;
	private GL gl;
	
	
	/**
	 *  Constructeur par defaut
	 * @param file_name <String> : Chemin d'acces a la texture a charger
	 * @param gl <GL>: Contexte
	 */
	public Load_Texture(String file_name, GL gl) {
		
		file = new File(file_name);
		this.gl = gl;
		texture = null;
		genTexture(gl);
		
	}

	
	/**
	 * Genere une texture pour l'objet
	 * @param gl <GL> : Contexte
	 */
	private void genTexture(GL gl) {
		
		if (file != null)			// Si un fichier est defini
        {
			try 
			{
				// false means no mipmaps are built.
				texture = TextureIO.newTexture(file, false);
				// Linear filters replace the mipmap-based default minification filter, which would
				// leave a texture without mipmaps incomplete.
				gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
				gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
			}
			catch (GLException e)
			{
				// On either failure, texture stays null, a message is printed and plaqueTex draws
				// the object untextured.
				System.out.println("Couac OpenGL");
				e.printStackTrace();
			}
			catch (IOException e) 
			{
				System.out.println("Couac fichier");
				e.printStackTrace();
			}
		
        }
		
	}

	
	/**
	 * Pose la texture
	 */
	public void plaqueTex() {
		
		if (texture == null) {		// Texture absente : l'objet garde sa couleur
			gl.glDisable(GL.GL_TEXTURE_2D);
			return;
		}
		// Texturing is enabled before binding, so this texture applies to the following draws.
		texture.enable(gl);			// Active la texture
		texture.bind(gl);				// Associe la texture
		
	}
	
	
	/**
	 * @return Renvoie la texture
	 */
	public Texture getTexture() {
		
		return this.texture;
		
	}
	
	
	/**
	 * Configure le melange et la repetition de la texture
	 * @param gl <GL> : Contexte
	 */
	static void paramTex(GL gl) {
		
		// Blending uses the source alpha, so transparent texels let what is behind show through.
		gl.glEnable(GL.GL_BLEND);										// Active la fonction de melange
		
		gl.glBlendFunc(GL.GL_SRC_ALPHA,									// Fonction de transparence
				GL.GL_ONE_MINUS_SRC_ALPHA);
		
		// The repeat wrap lets coordinates above 1, as on the fence, tile the image.
		gl.glTexParameteri(GL.GL_TEXTURE_2D,							// Maintien de la texture en S
				GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
	
		gl.glTexParameteri(GL.GL_TEXTURE_2D,	// Maintien de la texture en T
				GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);
		
	}
	
}
