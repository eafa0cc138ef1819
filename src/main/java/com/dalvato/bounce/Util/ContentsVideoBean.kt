package com.dalvato.bounce.Util

/** An entry of the level click API's result list; ContentsVideoClickRequest only holds the list. */
class ContentsVideoBean
