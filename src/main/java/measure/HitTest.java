package measure;

/** How near a tap must come to an item to hit it. */
public interface HitTest {
}
