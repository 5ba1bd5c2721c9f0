package unnamed;

/**
 * Receives ad events; the game shows no ad, so none arrive.
 */
public class AdListener
{
}
