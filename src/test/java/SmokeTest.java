import static org.junit.Assert.*;
import org.junit.Test;

public class SmokeTest {
	@Test
	public void starts() {
		GameCanvas g = GameTestSupport.start();
		assertNotNull(g);
		assertNotNull(GameCanvas.player);
	}
}
