/*
 * Stages of a download row; DownloadManager sets all of them except PAUSED.
 */
package tv.own.owntv.core.model

enum class DownloadStatus { QUEUED, RUNNING, PAUSED, COMPLETED, FAILED }
