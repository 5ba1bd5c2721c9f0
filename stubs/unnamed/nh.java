package unnamed;

/**
 * Stand-in (billing): told when {@link lh} has connected (a) or lost its connection (b).
 */
public interface nh
{
	void a(ph result);

	void b();
}
