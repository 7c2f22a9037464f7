<?xml version="1.0" encoding="UTF-8"?>
<DataSet>
  <Floors>
    <FloorID>1</FloorID>
    <FloorName>Sl Upstairs</FloorName>
  </Floors>
  <Rooms>
    <RoomID>2</RoomID>
    <RoomName>Sl Bedroom</RoomName>
    <FloorNum>1</FloorNum>
  </Rooms>
  <Devices>
    <DeviceID>3</DeviceID>
    <DeviceType>2</DeviceType>
    <Name>Sl Bed Lamp</Name>
    <TomCatID>4</TomCatID>
    <Room>2</Room>
    <Active>true</Active>
    <Captured>true</Captured>
  </Devices>
  <Scenes>
    <SceneID>7</SceneID>
    <Name>Sl Goodnight</Name>
    <NumLoads>1</NumLoads>
  </Scenes>
</DataSet>
