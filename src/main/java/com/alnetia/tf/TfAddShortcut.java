package com.alnetia.tf;

// A component of the shell. The service behind it is not part of this project.
public class TfAddShortcut extends TfComponent
{
}
