package ru.ab50.jipik

import android.content.Context
import android.net.Uri

fun loadStoredStories(context: Context): List<Story> = StoryStore(context).load()

// Replaces the stored list; StoryStore keeps the old one when the pack fails.
fun readStoryPack(context: Context, uri: Uri): List<Story> = StoryStore(context).importPack(uri)

fun checkStoryAudio(context: Context, story: Story): Boolean {
    val file = StoryStore(context).audio(story)
    return file.isFile && file.length() == story.bytes && StoryStore.sha256(file) == story.hash
}
