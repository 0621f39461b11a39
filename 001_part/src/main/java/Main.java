/* Main */
public class Main {

    public static void main(String[] args) {
        // Creating the window builds the camera, input handlers and canvas, then starts the 25 fps
        // animator.
        new Fenetre();
    }
}
