/*
 * Adapts the resolver's same-title check into a two-argument predicate over string candidates.
 */
package galvinix.core.resolve

private class ResolverMergeTitlePick(
    private val resolver: Resolver,
) : (Resolver.Cand<String>, Resolver.Cand<String>) -> Boolean {
    override fun invoke(a: Resolver.Cand<String>, b: Resolver.Cand<String>): Boolean =
        resolver.sameTitle(a, b)
}
