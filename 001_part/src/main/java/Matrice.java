import java.nio.DoubleBuffer;

/* Forme double */
public class Matrice {

	/* Systeme de matrice de transformation */						
	private double[][] matrice;
	private DoubleBuffer buffer;
	
	
	
	/**
	 * Constructeur par defaut (initialise la matrice a l'identite)
	 */
	public Matrice() {
		
		// 4x4 transform stored as matrice[row][column], starting from the identity.
		matrice = new double[4][4];
		buffer = DoubleBuffer.allocate(16);

		for(int i=0; i<4; i++) {
			for(int j=0; j<4; j++) {
				if(i==j)
					matrice[i][j] = 1;
				else
					matrice[i][j] = 0;
			}
		}
		
		bufferise();

	}
	
	/**
	 * Constructeur avec précision des variables
	 * @param valeurs
	 */
	public Matrice(double[][] valeurs) {
		
		matrice = new double[4][4];
		buffer = DoubleBuffer.allocate(16);

		for(int i=0; i<4; i++) {
			for(int j=0; j<4; j++) {
				// valeurs must be at least 4x4. The values are copied, not shared.
				matrice[i][j] = valeurs[i][j];
			}
		}
		
		bufferise();
		
	}
	
	
	/**
	 * Bufferise la variable matrice
	 */
	private void bufferise() {
		
		double[] tableau = new double[16];
		
		for(int i=0; i<4; i++) {
			for(int j=0; j<4; j++) {
				// Flattened row by row. glMultMatrixd reads 16 values column by column, so GL sees
				// the transpose of matrice.
				tableau[j + 4*i] = matrice[i][j];
			}
		}
		// A new buffer is created on every change, so callers must fetch getBuffer() again after
		// an update.
		buffer = DoubleBuffer.wrap(tableau);
		
	}
	
	/**
	 * Multiplication de la matrice passee par argument par la matrice locale
	 * @param input <double[][]> : Matrice d'entree
	 * @return output <double[][]> : Matrice de sortie
	 */
	public double[][] multiplierG(double[][] input) {
		
		// Computes input × matrice.
		double [][] output = new double[4][4];
		
		for(int i=0; i<4; i++) {
			for(int j=0; j<4; j++) {
				output[i][j] = 0;
				for(int k=0; k<4; k++) {
					output[i][j] += input[i][k]*matrice[k][j];
				}
			}
		}

		return output;
		
	}
	
	/**
	 * Multiplication de la matrice locale par la matrice passee par argument
	 * @param input <double[][]> : Matrice d'entree
	 * @return output <double[][]> : Matrice de sortie
	 */
	public double[][] multiplierD(double[][] input) {
		
		// Computes matrice × input.
		double [][] output = new double[4][4];
		
		for(int i=0; i<4; i++) {
			for(int j=0; j<4; j++) {
				output[i][j] = 0;
				for(int k=0; k<4; k++) {
					output[i][j] += input[k][j]*matrice[i][k];
				}
			}
		}

		return output;
		
	}
	
	/**
	 * Applique une rotation à la matrice
	 * @param angle <double> : Angle de rotation
	 * @param x <double> : Abscisse de l'axe de rotation
	 * @param y <double> : Ordonnee de l'axe de rotation
	 * @param z <double> : Cote de l'axe de rotation
	 */
	public void rotation(double angle, double x, double y, double z) {
		
		double[][] rotation = new double[4][4];
		
		// Axis-angle rotation matrix. The angle is in radians and (x, y, z) must be a unit vector.
		rotation[0][0] = x*x*(1-Math.cos(angle)) + Math.cos(angle); 
		rotation[0][1] = x*y*(1-Math.cos(angle)) - z*Math.sin(angle);
		rotation[0][2] = x*z*(1-Math.cos(angle)) + y*Math.sin(angle);
		rotation[0][3] = 0;
		rotation[1][0] = y*x*(1-Math.cos(angle)) + z*Math.sin(angle);
		rotation[1][1] = y*y*(1-Math.cos(angle)) + Math.cos(angle);
		rotation[1][2] = y*z*(1-Math.cos(angle)) - x*Math.sin(angle);
		rotation[1][3] = 0;
		rotation[2][0] = z*x*(1-Math.cos(angle)) - y*Math.sin(angle);
		rotation[2][1] = z*y*(1-Math.cos(angle)) + x*Math.sin(angle);
		rotation[2][2] = z*z*(1-Math.cos(angle)) + Math.cos(angle);
		rotation[2][3] = 0;
		rotation[3][0] = 0;
		rotation[3][1] = 0;
		rotation[3][2] = 0;
		rotation[3][3] = 1;
		
		// Right-multiplies, so each new rotation composes after the ones already stored.
		matrice = multiplierD(rotation);
		bufferise();
		
	}
	
	
	/*****************/
	/* Conversions */
	/**************/
	
	public double[][] getMatrice() {
		// Returns the internal array. Writing into it does not refresh the buffer.
		return matrice;
	}
	
	public void setMatrice(double[][] matrice) {
		// The array is kept, not copied, so later changes made through it skip bufferise.
		this.matrice = matrice;
		bufferise();
	}
	public double getItem(int i, int j) {
		return matrice[i][j];
	}

	public void setItem(int i, int j, double valeur) {
		this.matrice[i][j] = valeur;
		bufferise();
	}

	
	public DoubleBuffer getBuffer() {
		return buffer;
	}
}
