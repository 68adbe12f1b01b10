/*
 * Stand-in for io.agora.rtc2.Constants (Agora RTC full-sdk 4.2.6; see RtcEngine): the values the app
 * and the stand-in engine use, with the SDK's numbers. Errors are returned negated.
 */
package io.agora.rtc2

/**
 * Only the members listed here exist, unlike the SDK's much larger Constants class, so code that
 * names any other SDK constant will not compile against this stub.
 */
object Constants {
    const val ERR_OK = 0
    const val ERR_INVALID_ARGUMENT = 2
    const val ERR_NOT_READY = 3
    const val ERR_NOT_INITIALIZED = 7
    const val ERR_JOIN_CHANNEL_REJECTED = 17
    const val ERR_TOKEN_EXPIRED = 109
    const val ERR_INVALID_TOKEN = 110
    const val ERR_NOT_IN_CHANNEL = 113

    const val AUDIO_PROFILE_SPEECH_STANDARD = 1
    const val CHANNEL_PROFILE_LIVE_BROADCASTING = 1
    const val CLIENT_ROLE_BROADCASTER = 1

    const val AUDIO_ROUTE_DEFAULT = -1
    const val AUDIO_ROUTE_HEADSET = 0
    const val AUDIO_ROUTE_EARPIECE = 1
    const val AUDIO_ROUTE_SPEAKERPHONE = 3
    const val AUDIO_ROUTE_HEADSETBLUETOOTH = 5

    const val RAW_AUDIO_FRAME_OP_MODE_READ_ONLY = 0
    const val RAW_AUDIO_FRAME_OP_MODE_READ_WRITE = 2

    const val POSITION_RECORD = 2

    const val LOCAL_AUDIO_STREAM_STATE_STOPPED = 0
    const val LOCAL_AUDIO_STREAM_STATE_RECORDING = 1
    const val LOCAL_AUDIO_STREAM_STATE_FAILED = 3
    const val LOCAL_AUDIO_STREAM_ERROR_OK = 0
    const val LOCAL_AUDIO_STREAM_ERROR_DEVICE_NO_PERMISSION = 2
    const val LOCAL_AUDIO_STREAM_ERROR_CAPTURE_FAILURE = 4

    const val REMOTE_AUDIO_STATE_STOPPED = 0
    const val REMOTE_AUDIO_STATE_STARTING = 1
    const val REMOTE_AUDIO_STATE_DECODING = 2
    const val REMOTE_AUDIO_STATE_FROZEN = 3
    const val REMOTE_AUDIO_STATE_FAILED = 4

    const val CONNECTION_STATE_DISCONNECTED = 1
    const val CONNECTION_STATE_CONNECTING = 2
    const val CONNECTION_STATE_CONNECTED = 3
    const val CONNECTION_STATE_RECONNECTING = 4
    const val CONNECTION_STATE_FAILED = 5
    const val CONNECTION_CHANGED_CONNECTING = 0
    const val CONNECTION_CHANGED_JOIN_SUCCESS = 1
    const val CONNECTION_CHANGED_LEAVE_CHANNEL = 5
}
