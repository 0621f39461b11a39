import javax.media.opengl.GL2;

/* Gere les collisions de la camera avec le ballon */
public class Collisions {

	/* Camera du jeu */
	private Camera camera;
	
	/* Ballon du jeu */
	private Ballon ballon;
	
	/* Constantes */
	private double PI;				// Approximation de pi
	private double deuxPI;			// 2*Pi
	private double demiPI;			// Pi/2
	private double racine3;			// Racine de 3
	
	/* Variables persistantes */
	private double[] vect_attack;
	private double[] vect_visee;
	private double distance2;
	private double distance;
	private double angle_attack;
	
	
	/**
	 * Constructeur par defaut
	 */
	public Collisions(Camera camera, Ballon ballon) {
		
		this.camera = camera;
		this.ballon = ballon;
		
		PI = Math.PI;
		deuxPI = 2*PI;
		demiPI = PI/2;
		racine3 = Math.sqrt(3);

		// Initial vectors are computed here, so displayAxes and pousser have values before the
		// first contact.
		vect_attack = new double[2];
		vect_attack[0] = ballon.getX() - camera.getX();
		vect_attack[1] = ballon.getY() - camera.getY();

		vect_visee = new double[2];
		vect_visee[0] = camera.getFocusX() - camera.getX();
		vect_visee[1] = camera.getFocusY() - camera.getY();

		distance2 = vect_attack[0]*vect_attack[0] + vect_attack[1]*vect_attack[1];
		distance = Math.sqrt(distance2);
		
		angle_attack = atan(vect_attack[1], vect_attack[0]) - camera.getAngleZ();
		
	}
	
	
	/**
	 * contact() must run first because it refreshes vect_attack, which viseur() reads. The && also
	 * skips viseur() when there is no contact.
	 */
	public void collisions() {

		/* Contact */

		if( contact() && viseur() )
			pousser();

	}
	
	
	/**
	 * @return True si la camera et le ballon se touchent [ True si ( x_b - x_c )2 + ( y_b - y_c )2 < 4 ]
	 */
	private boolean contact() {
		
		boolean contact = false;
		
		vect_attack[0] = ballon.getX() - camera.getX();
		vect_attack[1] = ballon.getY() - camera.getY();
		distance2 = vect_attack[0]*vect_attack[0] + vect_attack[1]*vect_attack[1];
		distance = Math.sqrt(distance2);
		// The squared distance is compared with 2² = 4, so contact means the centres are less than
		// 2 units apart.
		if(distance2<4)
			contact = true;
		return contact;
		
	}
	
	
	/**
	 * @return True si le ballon est dans le champ de vision de la camera
	 */
	private boolean viseur() {
		
		boolean vise = false;
		// This is the bearing of the ball relative to the heading, wrapped into [-PI, PI]. Within
		// ±PI/2 means the ball is in the front half.
		angle_attack = atan(vect_attack[1], vect_attack[0]) - camera.getAngleZ();
		if(angle_attack < -PI)
			angle_attack += deuxPI;
		else if(angle_attack > PI) {
			angle_attack -= deuxPI;
		}
		if(angle_attack < demiPI && angle_attack > -demiPI) {
			vise = true;
		}
		return vise;
		
	}
	
	
	/**
	 * Autorise la camera à pousser le ballay
	 */
	public void pousser() {
		
		/* Influences des rotations de la camera */

		double dist = 3*distance*Math.sin(-camera.getRotZ());

		// dist grows with distance and with the last mouse turn, and is zero when the camera is
		// not turning. angle_dep is a quarter of the bearing and shares the sideways shift between
		// x and y.
		double angle_dep = (angle_attack/4);

		double correct_angle_x = dist*Math.sin(angle_dep)*(Math.cos(camera.getAngleZ()) + Math.sin(camera.getAngleZ()));

		double correct_angle_y = dist*Math.cos(angle_dep)*(Math.sin(camera.getAngleZ()) - Math.cos(camera.getAngleZ()));
		
		
		/* Influences deplacement de la camera */

		double dx = 0.1*Math.cos(camera.getAngleZ());

		double dy = 0.1*Math.sin(camera.getAngleZ());
		
		
		/* Influence du deplacement du ballon */
		
		vect_visee[0] = Math.cos(camera.getAngleZ());

		// The unit horizontal heading, taken from the yaw alone so that it holds at any pitch,
		// since Matrice.rotation needs a unit axis.
		vect_visee[1] = Math.sin(camera.getAngleZ());
		
		// 18/PI ≈ 5.73 radians of roll per push.
		double dangle = 18/PI;
		
		// The ball steps 0.1 along the heading, as in Camera.avance, plus the turn correction. The
		// axis (-vy, vx) is horizontal and perpendicular to the heading, so the ball rolls
		// forward.
		ballon.pousser(dx + correct_angle_x, dy + correct_angle_y, dangle, -vect_visee[1], vect_visee[0]);
	
		
		/* Repoussement de la camera */

		vect_attack[0] = ballon.getX() - camera.getX();
		vect_attack[1] = ballon.getY() - camera.getY();
		
		distance2 = vect_attack[0]*vect_attack[0] + vect_attack[1]*vect_attack[1];
		distance = Math.sqrt(distance2);
		
		// This puts the ball exactly 2 units from the camera along their line, back on the contact
		// radius. For example, an offset of (1, 0) becomes (2, 0). setX and setY still clamp to
		// ±9.5.
		double correction_dist_x = vect_attack[0]*2/distance;
		double correction_dist_y = vect_attack[1]*2/distance;
		
		ballon.setX(camera.getX() + correction_dist_x);
		ballon.setY(camera.getY() + correction_dist_y);
		
		
	}
	
	
	/**
	 * @return Angle sur 360° en radian
	 */
	private double atan(double a, double b) {
		
		// Returns the direction of (b, a) in (-PI, PI]. For a=1, b=-1: atan(-1)+PI = 3PI/4. When a
		// = b = 0 it returns 0.
		double angle = 0;
		if ( b > 0 )
			angle = Math.atan( a / b );
		else if ( b < 0 )
			angle = Math.atan( a / b ) + PI;
		else if ( a > 0 )
			angle = demiPI;
		else if ( a < 0 )
			angle = -demiPI;
		if(angle>PI)
			angle -= deuxPI;
		else if(angle<-PI)
			angle += deuxPI;
		
		return angle;
		
	}
	
	
	/**
	 * Affiche les axes du joueur
	 * @param gl
	 */
	public void displayAxes(GL2 gl) {
		
		// Debug lines: the heading and the camera-ball line at height 1, and the rolling axis
		// through the ball centre at 0.45.
		gl.glBegin(GL2.GL_LINES);
			gl.glColor3f(1f ,1f ,1f);
			gl.glVertex3d(camera.getX(), camera.getY(), 1);
			gl.glVertex3d(camera.getFocusX(), camera.getFocusY(), 1);
			gl.glColor3f(1f ,1f ,1f);
			gl.glVertex3d(camera.getX(), camera.getY(), 1);
			gl.glVertex3d(ballon.getX(), ballon.getY(), 1);
			gl.glColor3f(1f ,1f ,1f);
			gl.glVertex3d(ballon.getX(), ballon.getY(), 0.45);
			gl.glVertex3d(ballon.getX() - vect_visee[1], ballon.getY() + vect_visee[0], 0.45);	
		gl.glEnd();
		
	}
	
}
