universal
1
0
