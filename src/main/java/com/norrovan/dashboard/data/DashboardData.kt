/*
 * Describes the dashboard as the server answers it: the event's name, profile image and sponsors,
 * its programs, and its explore actions. Each program carries its config, state, optional header
 * image, its own actions and timeline sections of status items. Action texts come as LocalizedText
 * of the action kind.
 */
package com.norrovan.dashboard.data

import common.LocalizedText
import model.ActionType
import model.ExploreActionType
import model.ProgramStatusKind
import program.ParticipantRole
import program.ProgramState
import program.ProgramStatus
import program.ProgramType
import sponsor.SponsorDetailsArgs

/** The dashboard of the registration's selected event, as the server answers it. */
data class DashboardEventResponse(
    val eventName: String,
    val profileImageUrl: String?,
    val programs: List<ProgramData>,
    val actions: List<ActionData<ExploreActionType>>?,
    val sponsors: List<SponsorDetailsArgs> = emptyList(),
)

/**
 * actions and timeline may be null, which is distinct from an empty list.
 */
data class ProgramData(
    val program: Program,
    val actions: List<ActionData<ActionType>>?,
    val timeline: List<TimelineData>?,
    val state: ProgramState,
    val headerImage: Image?,
)

data class Program(val id: Int, val status: ProgramStatus, val config: ProgramConfig)

data class ProgramConfig(val startDate: String, val type: ProgramType, val title: String, val location: String?, val timeBound: String?)

data class Image(val url: String)

/**
 * Generic over the action kind: ExploreActionType for the dashboard's actions and ActionType for a
 * program's actions.
 */
data class ActionData<T>(
    val id: Int,
    val action: LocalizedText<T>,
    val timelineAction: LocalizedText<ActionType>? = null,
    val parameters: Map<String, Any?>? = null,
    val secondaryAction: LocalizedText<String>? = null,
)

data class TimelineData(val id: Int, val items: List<TimelineStatusAction>, val title: String? = null)

/**
 * parameters defaults to an empty map, unlike ActionData, whose parameters may be null.
 */
data class TimelineStatusAction(
    val title: LocalizedText<Any>,
    val id: Int,
    val role: ParticipantRole,
    val parameters: Map<String, Any?> = emptyMap(),
    val timelineAction: LocalizedText<ActionType>?,
    val time: String?,
    val actionId: Int?,
    val additionalMessage: String?,
    val status: LocalizedText<ProgramStatusKind>?,
)
