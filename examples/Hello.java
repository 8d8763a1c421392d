// Prints the dynamic constant that Condy loads: hello.
public class Hello {

	public static void main(String[] args) {
		System.out.println(Condy.condy());
	}
}
