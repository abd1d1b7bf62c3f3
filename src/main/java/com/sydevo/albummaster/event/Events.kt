package com.sydevo.albummaster.event

/** Posted when a template is liked or unliked. */
class LikeChangedEvent

/** Posted when an edit is done, to bring the home screen forward. */
class MediaEditCallback

/** Posted by the wallpaper popup when setting the wallpaper is over. */
class EventMessage
