/*
 * Packs the three given values into a CombinedState as they are, with no transformation.
 */
package pellevan.saykit.billing

internal class CombineLambda {
    suspend operator fun invoke(
        scopeData: ScopeData,
        sourceFlow: SourceFlow,
        collectorRef: CollectorRef
    ): CombinedState {
        return CombinedState(scopeData, sourceFlow, collectorRef)
    }
}
