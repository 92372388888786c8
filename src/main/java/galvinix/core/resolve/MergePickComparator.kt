/*
 * Orders resolver candidates ascending by the resolver's rank for one named field, so lower ranks
 * come first.
 */
package galvinix.core.resolve

private class MergePickComparator<T>(
    private val resolver: Resolver,
    private val fieldName: String,
) : Comparator<Resolver.Cand<T>> {
    override fun compare(a: Resolver.Cand<T>, b: Resolver.Cand<T>): Int =
        compareValues(resolver.rank(fieldName, a), resolver.rank(fieldName, b))
}
