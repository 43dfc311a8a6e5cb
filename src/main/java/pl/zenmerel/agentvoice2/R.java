package pl.zenmerel.agentvoice2;

/**
 * Minimalny R — klasa identyfikatorów zasobów bez żadnych pozycji.
 */
public final class R {
    private R() {}
}
