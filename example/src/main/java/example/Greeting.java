/*
 * Prints a fixed greeting line to standard output when run.
 */
package example;

public class Greeting {
    public static void main(String[] args) {
        System.out.println("Hello, world");
    }
}
