[playlist]
NumberOfEntries=1
File1=/stream
Title1=Live relay
Length1=-1
Version=2
