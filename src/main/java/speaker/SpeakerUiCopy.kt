package speaker

/** Copy keys of the speaker screens. */
enum class SpeakerUiCopy { SPEAKER_SESSION_TITLE }
