package com.bravitix.client
