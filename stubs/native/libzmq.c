// Stand-in for the native ZeroMQ library: built as an empty liblibzmq.so so that JZMQPacketTransfer's System.loadLibrary("libzmq") succeeds; jeromq (pure Java) does the ZeroMQ work.
