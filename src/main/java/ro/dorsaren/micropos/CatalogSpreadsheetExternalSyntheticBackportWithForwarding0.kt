package ro.dorsaren.micropos
