import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

/* Piegeage du clavier et de la souris ; de la souris, seul le deplacement compte */
public class Piege extends MouseAdapter implements KeyListener {
	
	/* Fenetre du jeu */
	private Fenetre fenetre;
	
	/* Camera du jeu */
	private Camera camera;
	
	
	/**
	 * Constructeur par defaut
	 * @param fenetre <Fenetre> : Fenetre fermee par Echap
	 * @param camera <Camera> : Camera pilotee
	 */
	public Piege(Fenetre fenetre, Camera camera) {
		
		this.fenetre = fenetre;
		this.camera = camera;
		
	}
	
	
	/************/
	/* Clavier */
	/**********/
	
	@Override
	public void keyPressed(KeyEvent e) {
		
		// Clavier AZERTY : Z avance, S recule, Q gauche, D droite ; les fleches aussi.
		switch (e.getKeyCode()) {
			case KeyEvent.VK_Z, KeyEvent.VK_UP -> camera.avance();
			case KeyEvent.VK_S, KeyEvent.VK_DOWN -> camera.recule();
			case KeyEvent.VK_Q, KeyEvent.VK_LEFT -> camera.gauche();
			case KeyEvent.VK_D, KeyEvent.VK_RIGHT -> camera.droite();
			// La souris est ramenee au centre : Echap remplace le bouton de fermeture.
			case KeyEvent.VK_ESCAPE -> fenetre.dispatchEvent(new WindowEvent(fenetre, WindowEvent.WINDOW_CLOSING));
			default -> { }
		}
		
	}
	
	@Override
	public void keyReleased(KeyEvent e) {
		
		camera.stop();													// Arret du deplacement
		
	}
	
	@Override
	public void keyTyped(KeyEvent e) {
	}
	
	
	/************/
	/* Souris */
	/**********/
	
	@Override
	public void mouseMoved(MouseEvent e) {
		
		// Le deplacement cause par le Robot de la camera est ignore.
		if (camera.getSource())
			camera.look(e.getXOnScreen(), e.getYOnScreen());			// Rotation de la vue
		else
			camera.setSource(true);
		
	}
	
}
