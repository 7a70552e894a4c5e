/*
 * Turns pages of run output into diagnostics. Each event's text goes through a LineFeed kept per
 * stream name, built from the check readers and the metering reader. All diagnostics parsed from
 * one page are passed to soFar in a single call.
 */
package com.altatix.compiler

import com.altatix.client.response.RunOutputResponse
import com.altatix.compiler.metrics.BuildMetering
import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.DiagnosticReaders
import com.altatix.diagnostic.LineFeed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class DiagnosticCollector(
    private val diagnostics: MutableList<Diagnostic>,
    private val streams: MutableMap<String, LineFeed>,
    private val soFar: FoundSoFar,
    private val scope: CoroutineScope,
    private val check: BuildCheck,
    private val metering: BuildMetering,
) : FlowCollector<RunOutputResponse> {
    override suspend fun emit(page: RunOutputResponse) {
        // The list size before this page marks where the page's new diagnostics begin.
        val before = diagnostics.size

        for (event in page.events) {
            // A stream's feed is created on its first event and reused for later events and pages.
            val feed = streams.getOrPut(event.stream) {
                LineFeed(
                    DiagnosticReaders.all(
                        readers =
                            arrayOf(
                                check.readers(),
                                metering.reader(),
                            ),
                    ),
                )
            }

            diagnostics += feed.text(event.text)
        }

        soFar.add(
            fresh = diagnostics.subList(before, diagnostics.size).toList(),
            scope = scope,
        )
    }
}
